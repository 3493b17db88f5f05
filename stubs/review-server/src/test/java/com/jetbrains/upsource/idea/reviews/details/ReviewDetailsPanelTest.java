// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews.details;

import com.intellij.openapi.actionSystem.AnAction;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.ReviewParticipant;
import com.jetbrains.upsource.idea.client.ReviewState;
import com.jetbrains.upsource.idea.reviews.LoadedReviewOperationsHandler;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import review.server.Users;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.client.ReviewParticipantRole.REVIEWER;
import static com.jetbrains.upsource.idea.client.ReviewParticipantRole.WATCHER;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.untilSeen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 9: a review's details tab renames it, changes its participants, accepts, resumes, raises a concern, closes and reopens. */
class ReviewDetailsPanelTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private String participants(String reviewId) {
    ReviewDescriptor review = f.details(reviewId);
    return review.getTitle() + " " + review.getState() + ": " + review.getParticipants().stream()
      .map(p -> f.name(p.getUserId()) + " " + p.getRole() + " " + p.getState()).collect(Collectors.joining(", "));
  }

  /** Performs the action (again while the integration is busy or its event has not come yet) until the tab shows what is waited for. */
  private static void perform(ReviewDetailsPanel panel, AnAction action, String what, BooleanSupplier seen) throws Exception {
    untilSeen(what, () -> {
      AnAction.perform(action, panel, "unknown", null);
      return null;
    }, seen);
  }

  @Test
  void actsOnTheReview() throws Exception {
    f = new ReviewsFixture(root);
    String id = f.create("Add Util", f.commits.get(1));
    ReviewDetailsPanel panel = f.open(id);
    LoadedReviewOperationsHandler handler = (LoadedReviewOperationsHandler)panel.getReviewOperationHandler();
    // what the edit dialog sends on OK
    untilSeen("the tab shows the new title", () -> {
      handler.changeTitle(f.project, f.connector, "Util class");
      return null;
    }, () -> "Util class".equals(panel.getReview().getTitle()));
    onEdt(() -> {
      handler.addParticipant(f.project, f.connector, REVIEWER, Users.id("alice"));
      handler.addParticipant(f.project, f.connector, WATCHER, "bob");
      return null;
    });
    assertEquals("Util class Open: alice author READ, alice reviewer UNREAD, bob watcher UNREAD", participants(id));
    waitUntil("the tab shows the reviewer's actions", panel::isCompletedActionAvailable);

    perform(panel, new AcceptOrResumeReviewAction(panel), "the review is accepted", panel::isReviewCompleted);
    assertEquals("Util class Open: alice author ACCEPTED, alice reviewer ACCEPTED, bob watcher UNREAD", participants(id));
    perform(panel, new AcceptOrResumeReviewAction(panel), "the review is resumed", () -> !panel.isReviewCompleted());
    perform(panel, new RejectReviewAction(panel), "a concern is raised", panel::isReviewCompleted);
    onEdt(() -> {
      handler.removeParticipant(f.project, f.connector, WATCHER, "bob");
      return null;
    });
    assertEquals("Util class Open: alice author REJECTED, alice reviewer REJECTED", participants(id));

    perform(panel, new CloseOrReopenReviewAction(handler, panel::getReview), "the review is closed", () -> panel.getReview().isClosed());
    perform(panel, new CloseOrReopenReviewAction(handler, panel::getReview), "the review is open again", () -> !panel.getReview().isClosed());
    assertEquals(ReviewState.OPEN, f.details(id).getState());

    String printed = output(() -> onEdt(() -> {
      handler.changeTitle(f.project, f.connector, " ");
      return null;
    }));
    assertTrue(printed.contains("The review title is empty"), printed);
  }
}
