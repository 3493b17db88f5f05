// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews;

import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.RevisionMetaInfo;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.popup;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 15: draft reviews of unpushed commits live on the server too; removing one removes it there, pushing its commits makes it a review. */
class GhostReviewsManagerTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private Map<String, String> ghosts() {
    Map<String, String> result = new java.util.TreeMap<>();
    for (Map.Entry<RevisionMetaInfo, String> e : f.reviews().loadRevisionsOfAllGhosts("demo", FAIL).entrySet()) {
      result.put(String.valueOf(e.getKey().time), String.valueOf(e.getValue()));
    }
    return result;
  }

  private static String drafts(UncommittedReviewsManager urm) {
    return urm.getReviews().stream().map(UncommittedReview::getTitle).toList() + " " + urm.getUncommittedPartsOfLoadedReviews().keySet();
  }

  @Test
  void keepsDraftReviewsInStepWithTheServer() throws Exception {
    f = new ReviewsFixture(root);
    String a = f.commit("src/A.java", "class A {}\n", "Add A");
    f.git("commit", "-q", "--allow-empty", "--date=" + (System.currentTimeMillis() / 1000 + 60), "-m", "Add B");
    String b = f.git("rev-parse", "HEAD").trim();
    JTable log = f.log(4);
    UncommittedReviewsManager urm = onEdt(() -> UncommittedReviewsManager.getInstance(f.project));
    onEdt(() -> {
      ReviewUtil.createReviewOrAttachToExistingOne(f.project, null, select(log, a), false, null);
      return null;
    });
    waitUntil("a draft review is made", () -> drafts(urm).equals("[Add A] []"));
    waitUntil("the server keeps it", () -> ghosts().size() == 1);

    // the Reviews list shows the draft with the drafts filter, and its context menu removes it, here and on the server
    UpsourceReviewsPanel panel = f.reviewsPanel();
    ReviewsFixture.search(panel, "#drafts", "Uncommitted-1");
    onEdt(() -> {
      panel.getListComponent().setSelectedIndex(0);
      popup(panel.getListComponent()).get(UpsourceBundle.message("remove.action.title")).doClick();
      return null;
    });
    waitUntil("the draft is gone", () -> drafts(urm).equals("[] []") && ghosts().isEmpty());

    onEdt(() -> {
      ReviewUtil.createReviewOrAttachToExistingOne(f.project, null, select(log, a, b), false, null);
      return null;
    });
    waitUntil("a draft review of both commits is made", () -> drafts(urm).equals("[Add B] []") && ghosts().size() == 2);
    f.git("push", "-q", "origin", a + ":main");
    waitUntil("the pushed commit makes the draft a review, the other one waits in its draft part", () -> drafts(urm).equals("[] [DEMO-CR-1]"));
    assertEquals(List.of(a), f.reviews().loadRevisionsInReviewInfo("demo", "DEMO-CR-1", FAIL).getRevisionDescriptors().stream()
      .map(r -> r.getId()).toList());
    assertEquals(List.of("DEMO-CR-1"), List.copyOf(ghosts().values()));
  }
}
