// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import javax.swing.JTable;

import static com.jetbrains.upsource.idea.ServerFixture.git;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.select;

/** Job 13: the action opens the review holding the commits chosen in the log, and says so when they are in none or in several. */
class GoToReviewActionTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private void goTo(JTable log, String... hashes) throws Exception {
    onEdt(() -> {
      select(log, hashes);
      AnAction.perform(ActionManager.getInstance().getAction("Upsource.GoToReview"), log, "Vcs.Log.ContextMenu", null);
      return null;
    });
  }

  @Test
  void opensTheReviewOfTheCommits() throws Exception {
    f = new ReviewsFixture(root);
    String third = f.server.commit("src/Fix.java", "class Fix {}\n", "Fix");
    git(f.server.repo, "push", "-q", "origin", "main");
    f.create("Add Main", f.commits.get(0));
    f.create("Add Util and fix", f.commits.get(1), third);
    String unpushed = f.server.commit("src/Fix.java", "class Fix { }\n", "Fix again");
    JTable log = f.log(4);
    ToolWindow reviews = f.reviewsWindow();

    goTo(log, f.commits.get(1), third);
    waitUntil("the review's tab is shown", () -> reviews.getContentManager().getSelectedContent().getComponent() instanceof ReviewDetailsPanel &&
                                                 ((ReviewDetailsPanel)reviews.getContentManager().getSelectedContent().getComponent()).getReview()
                                                   .getId().equals("DEMO-CR-2"));
    goTo(log, f.commits.get(0), third);
    f.waitForPrinted(UpsourceBundle.message("goto-review-action.different-reviews"));
    goTo(log, unpushed);
    f.waitForPrinted(UpsourceBundle.message("goto-review-action.no-review"));
  }
}
