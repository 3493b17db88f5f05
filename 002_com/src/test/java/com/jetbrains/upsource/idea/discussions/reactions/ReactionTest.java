/*
 * Builds ReactionInfo objects as anonymous subclasses and passes them with a user map to
 * Reaction.convertReactions. The test checks the grouping: unknown reaction ids are dropped, order
 * is kept, the user marked me is flagged and named through a bundle template, and users missing
 * from the map show as their ids. getUserIds collects the distinct users across reactions.
 */
package com.jetbrains.upsource.idea.discussions.reactions;

import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReactionInfo;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How a comment's reactions from the server are grouped for display: per known reaction, with its users and whether one is me. */
class ReactionTest {
  private static ReactionInfo info(String id, String... users) {
    return new ReactionInfo() {
      @Override
      public String getReactionId() { return id; }

      @Override
      public Collection<String> getUsersIds() { return List.of(users); }
    };
  }

  @Test
  void reactionsAreGrouped() {
    FullUserInfo me = new FullUserInfo();
    me.userId = "u1";
    me.name = "Alice";
    me.me = true;
    List<Reaction> reactions = new ArrayList<>(Reaction.convertReactions(
      List.of(info("thumbs-up", "u1", "u2"), info("no-such-reaction", "u3"), info("thumbs-down", "u2")), Map.of("u1", me)));
    assertEquals(2, reactions.size(), "unknown reactions are dropped");
    assertTrue(reactions.get(0).getReactedByMe());
    // u1 is named through the template with "Alice". u2 is not in the map, so its raw id is shown.
    assertEquals(List.of(UpsourceBundle.message("me-reaction-user-name-template", "Alice"), "u2"), reactions.get(0).getReactedUserNames());
    assertFalse(reactions.get(1).getReactedByMe());
    // A null list gives null, not an empty result.
    assertNull(Reaction.convertReactions(null, Map.of()));
    // u1, u2, u2, u3 give 3 distinct ids. The ids "ok" and "yes" are not filtered here, unlike in
    // convertReactions.
    assertEquals(3, Reaction.getUserIds(List.of(info("ok", "u1", "u2"), info("yes", "u2", "u3"))).size());
  }
}
