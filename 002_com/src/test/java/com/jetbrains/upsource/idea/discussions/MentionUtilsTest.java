/*
 * Encodes picked mentions into @{id,name} tokens, and decodes those tokens back into @name text
 * plus the distinct users mentioned. Decoding with true instead yields marked text that
 * DECODED_MENTION_PATTERN matches.
 */
package com.jetbrains.upsource.idea.discussions;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** How mentions picked in a comment are written into its text and read back for display. */
class MentionUtilsTest {
  @Test
  void mentionsAreEncodedAndDecoded() {
    Mention ann = new Mention("a1-b2", "ann");
    String text = MentionUtils.encode("@ann, ask @ann and @bob", List.of(ann));
    // Only names in the list are encoded; @bob has no Mention, so it stays plain.
    assertEquals("@{a1-b2,ann}, ask @{a1-b2,ann} and @bob", text);
    var decoded = MentionUtils.decode(text, false);
    assertEquals("@ann, ask @ann and @bob", decoded.getFirst());
    // ann is mentioned twice but appears once in the list.
    assertEquals(1, decoded.getSecond().size(), "each user once");
    assertEquals("a1-b2", decoded.getSecond().get(0).getUserId());
    String marked = MentionUtils.decode(text, true).getFirst();
    // Replacing each match with group 1 and taking the first four characters gives "@ann", so
    // group 1 holds the plain mention text.
    assertEquals("@ann", MentionUtils.DECODED_MENTION_PATTERN.matcher(marked).replaceAll("$1").substring(0, 4));
    // "bob" is not a hex id, so the token is left as written.
    assertEquals("@{bob,bob}", MentionUtils.decode("@{bob,bob}", false).getFirst(), "only hex ids are read as mentions");
    // "@bob" is not encoded inside "@bobby", and "@bobby" gets its own id.
    assertEquals("@{b0,bob} and @{b1,bobby}", MentionUtils.encode("@bob and @bobby", List.of(new Mention("b0", "bob"), new Mention("b1", "bobby"))),
                 "a name that begins another takes none of its mentions");
  }
}
