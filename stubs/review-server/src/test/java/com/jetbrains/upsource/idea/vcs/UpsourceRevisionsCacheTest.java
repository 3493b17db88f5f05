// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.vcs;

import com.intellij.openapi.util.Ref;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.fail;

/** Job 36 with the server: a local commit the server lacks maps to the newest pushed one until it is pushed; so does an amended one. */
class UpsourceRevisionsCacheTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** The server revision the project's head maps to, and whether it is the head itself. */
  private String suitable() {
    VcsCache cache = VcsCacheManager.getForAllRoots(f.project).values().iterator().next();
    UpsourceRevisionsCache.MyUpsourceRevisionInfo info =
      UpsourceRevisionsCache.getInstance(f.project).findSuitableUpsourceRevision(f.connector, null, cache, Ref.create());
    return info.getVcsRevisionId().getCommitId() + (info.isLatestInVcs() ? " head" : "");
  }

  /** Asks (off the event dispatch thread, as the plug-in's background tasks do) until the answer is the expected one. */
  private void until(String what, String expected) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!suitable().equals(expected)) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting until " + what + ": " + suitable());
      Thread.sleep(50);
    }
  }

  @Test
  void mapsLocalCommitsToServerRevisions() throws Exception {
    f = new ReviewsFixture(root);
    String pushed = f.commits.get(1).substring(0, 12);
    until("the head is the server's", pushed + " head");
    f.commit("src/Fix.java", "class Fix {}\n", "Fix");
    until("the unpushed commit maps to the pushed one", pushed);
    f.git("commit", "-q", "--amend", "-m", "Fix, amended");
    String amended = f.git("rev-parse", "HEAD").substring(0, 12);
    until("the amended commit maps to the pushed one", pushed);
    f.git("push", "-q", "origin", "main");
    until("once pushed, the amended commit is the server's", amended + " head");
  }
}
