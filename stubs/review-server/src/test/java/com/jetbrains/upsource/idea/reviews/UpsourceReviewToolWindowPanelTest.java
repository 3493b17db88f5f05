// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews;

import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import review.server.Users;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.listed;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.popup;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.search;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: the Reviews tool window lists the project's reviews, searches them, and acts on the chosen one from its context menu. */
class UpsourceReviewToolWindowPanelTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  @Test
  void listsSearchesAndClosesReviews() throws Exception {
    f = new ReviewsFixture(root);
    f.create("Add Main", f.commits.get(0));
    f.create("Add Util", f.commits.get(1));
    f.reviews().addParticipant("demo", "DEMO-CR-1", Users.id("alice"), ReviewParticipantRole.REVIEWER, ReviewsFixture.FAIL);
    UpsourceReviewsPanel panel = f.reviewsPanel();
    waitUntil("both reviews are listed", () -> listed(panel).equals(List.of("DEMO-CR-2", "DEMO-CR-1")));

    search(panel, "util", "DEMO-CR-2");
    search(panel, ReviewPredefinedFilter.ASSIGNED.getQuery(), "DEMO-CR-1");
    search(panel, ReviewPredefinedFilter.DRAFTS.getQuery());
    String printed = output(() -> {
      search(panel, "colour: red");
      return null;
    });
    assertFalse(printed.contains("Request Error"), printed);
    search(panel, "", "DEMO-CR-2", "DEMO-CR-1");

    onEdt(() -> {
      panel.getListComponent().setSelectedIndex(1);
      return null;
    });
    printed = output(() -> onEdt(() -> {
      popup(panel.getListComponent()).get(UpsourceBundle.message("open.in.browser.action.title")).doClick();
      return null;
    }));
    // Open in Browser launches no browser here, unlike the IntelliJ platform; the host prints
    // "Browser: " and the URL instead, which is why the test reads the captured output.
    assertTrue(printed.contains("Browser: " + f.server.server.getUrl() + "demo/review/DEMO-CR-1"), printed);
    ReviewsFixture.untilSeen("the server's event shows the review closed", () -> {
      popup(panel.getListComponent()).get(UpsourceBundle.message("close.review.action.title")).doClick();
      return null;
    }, () -> listed(panel).equals(List.of("DEMO-CR-2", "DEMO-CR-1 closed")));
  }
}
