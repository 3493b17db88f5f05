// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.ui.EditorTextField;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.RevisionMetaInfo;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.util.CommentMessageStringHash;
import git4idea.checkin.GitCheckinEnvironment.GitCheckinOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import javax.swing.JCheckBox;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: an edited document is committed; the commit dialog's review option makes a (draft) review of the new commit or adds it to a review; an amend updates the draft. */
class UpsourceCheckinHandlerTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private static RefreshableOnComponent component(CommitChangeListDialog dialog, Class<?> type) {
    return dialog.getAdditionalComponents().stream().filter(type::isInstance).findFirst().orElseThrow();
  }

  /** Edits a file's document and commits it from the dialog: with the review option (and a review id), or as an amend. */
  private void commit(String text, String message, boolean review, String reviewId, boolean amend) throws Exception {
    assertTrue(onEdt(() -> {
      FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(f.server.repo + "/src/Main.java")).setText(text);
      CommitChangeListDialog dialog = new CommitChangeListDialog(f.project);
      RefreshableOnComponent panel = component(dialog, UpsourceReviewAfterCheckinConfigurationPanel.class);
      ((JCheckBox)panel.getComponent().getComponent(0)).setSelected(review);
      if (reviewId != null) ReviewsFixture.find(panel.getComponent(), EditorTextField.class).setText(reviewId);
      ((JCheckBox)component(dialog, GitCheckinOptions.class).getComponent()).setSelected(amend);
      dialog.setCommitMessage(message);
      return dialog.commit();
    }));
  }

  private Map<RevisionMetaInfo, String> ghosts() { return f.reviews().loadRevisionsOfAllGhosts("demo", FAIL); }

  private static String drafts(UncommittedReviewsManager urm) {
    return urm.getReviews().stream().map(UncommittedReview::getTitle).toList() + " " + urm.getUncommittedPartsOfLoadedReviews().keySet();
  }

  @Test
  void amendDetection() throws Exception {
    f = new ReviewsFixture(root);
    UncommittedReviewsManager urm = onEdt(() -> UncommittedReviewsManager.getInstance(f.project));
    commit("class Main { }\n", "One", true, null, false);
    waitUntil("the commit gets a draft review", () -> drafts(urm).equals("[One] []"));
    // a new commit is no amend: the draft keeps its commit
    commit("class Main {  }\n", "Two", false, null, false);
    // amending a commit that no draft holds reviews it anew
    commit("class Main {   }\n", "Two, amended", true, null, true);
    waitUntil("the amended commit gets its own draft", () -> drafts(urm).equals("[One, Two, amended] []"));
    // amending the commit of a draft updates the draft, and no second review is made
    commit("class Main {    }\n", "Two, again", true, null, true);
    waitUntil("the draft follows the amend", () -> drafts(urm).equals("[One, Two, again] []"));
    f.waitForPrinted(UpsourceBundle.message("new.commit.already.attached.to.review.error", "Uncommitted-2"));
    assertEquals(2, ghosts().size());
  }

  @Test
  void reviewsTheNewCommit() throws Exception {
    f = new ReviewsFixture(root);
    UncommittedReviewsManager urm = onEdt(() -> UncommittedReviewsManager.getInstance(f.project));
    commit("class Main { }\n", "Change Main", true, null, false);
    waitUntil("the unpushed commit gets a draft review", () -> drafts(urm).equals("[Change Main] []"));
    waitUntil("the server keeps the draft", () -> ghosts().size() == 1);

    commit("class Main {  }\n", "Change Main, amended", false, null, true);
    waitUntil("the amend updates the draft", () -> drafts(urm).equals("[Change Main, amended] []"));
    waitUntil("and the server's draft", () -> ghosts().keySet().iterator().next().messageHash == CommentMessageStringHash.calc("Change Main, amended"));

    String reviewId = f.create("Add Util", f.commits.get(1));
    commit("class Main {   }\n", "Change Main again", true, reviewId, false);
    waitUntil("the commit waits in the review's draft part", () -> drafts(urm).equals("[Change Main, amended] [DEMO-CR-1]") && ghosts().size() == 2);

    f.git("push", "-q", "origin", "main");
    waitUntil("the pushed commits leave the drafts", () -> drafts(urm).equals("[] []"));
    assertEquals(Map.of(), ghosts());
    assertEquals("Change Main, amended", f.details("DEMO-CR-2").getTitle());
    assertEquals(2, f.reviews().loadRevisionsInReviewInfo("demo", reviewId, FAIL).getRevisionDescriptors().size());
  }
}
