// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedRevisionsPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import javax.swing.JTable;

import static com.jetbrains.upsource.idea.ServerFixture.git;
import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 12: commits chosen in the VCS log make a review or a branch review, or join one; the action detaches them again. */
class ReviewChangesActionTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception {
    System.clearProperty("host.answer");
    f.stop();
  }

  private List<String> revisions(String reviewId) {
    return f.reviews().loadRevisionsInReviewInfo("demo", reviewId, FAIL).getRevisionDescriptors().stream().map(RevisionDescriptor::getId).toList();
  }

  /** What the create-or-attach dialog does on OK for the commits chosen in the log. */
  private void createOrAttach(JTable log, String reviewId, boolean branchReview, String branch, String... hashes) throws Exception {
    onEdt(() -> {
      ReviewUtil.createReviewOrAttachToExistingOne(f.project, reviewId, select(log, hashes), branchReview, branch);
      return null;
    });
  }

  @Test
  void createsAttachesAndDetaches() throws Exception {
    f = new ReviewsFixture(root);
    git(f.server.repo, "checkout", "-q", "-b", "feature");
    String feature = f.server.commit("src/Feature.java", "class Feature {}\n", "Add Feature");
    git(f.server.repo, "checkout", "-q", "main");
    String fix = f.server.commit("src/Fix.java", "class Fix {}\n", "Fix");
    git(f.server.repo, "push", "-q", "origin", "main", "feature");
    String local = f.server.commit("src/Local.java", "class Local {}\n", "Local");
    JTable log = f.log(5);

    createOrAttach(log, null, false, null, f.commits.get(1));
    waitUntil("a review of the commit is made", () -> f.reviews().loadReviews("demo", "", 10, FAIL).getFirst().size() == 1);
    assertEquals("DEMO-CR-1 Add Util " + List.of(f.commits.get(1)), f.details("DEMO-CR-1").getReviewId() + " " + f.details("DEMO-CR-1").getTitle() +
                                                                       " " + revisions("DEMO-CR-1"));
    createOrAttach(log, null, true, "feature", feature);
    waitUntil("a branch review is made", () -> f.reviews().loadReviews("demo", "", 10, FAIL).getFirst().size() == 2);
    ReviewDescriptor branchReview = f.details("DEMO-CR-2");
    assertEquals("Add Feature feature " + List.of(feature), branchReview.getTitle() + " " + branchReview.getBranch() + " " + revisions("DEMO-CR-2"));

    // of two commits, the one the server has joins the review, the other waits in the review's uncommitted part
    createOrAttach(log, "DEMO-CR-1", false, null, fix, local);
    waitUntil("the commit joins the review", () -> revisions("DEMO-CR-1").size() == 2);
    waitUntil("the other waits", () -> {
      UncommittedRevisionsPart part = UncommittedReviewsManager.getInstance(f.project).getUncommittedPartOfLoadedReview("DEMO-CR-1");
      return part != null && part.getRevisions().stream().map(r -> local.startsWith(r.getVcsRevisionId().getCommitId())).toList().equals(List.of(true));
    });
    assertFalse(f.printed.toString().contains("Upsource Request Error"), "only the server's commits are sent");
    createOrAttach(log, "DEMO-CR-1", false, null, fix);
    f.waitForPrinted("is already in review DEMO-CR-1");

    // both commits are in one review: the action asks what to do, and the answer (button 1) detaches them
    System.setProperty("host.answer", "1");
    onEdt(() -> {
      select(log, f.commits.get(1), fix);
      AnAction.perform(ActionManager.getInstance().getAction("Upsource.ReviewChanges"), log, "Vcs.Log.ContextMenu", null);
      return null;
    });
    waitUntil("the commits are detached", () -> revisions("DEMO-CR-1").isEmpty());
  }
}
