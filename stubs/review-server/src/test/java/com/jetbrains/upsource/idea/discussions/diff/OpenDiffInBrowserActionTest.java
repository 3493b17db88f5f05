// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions.diff;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.discussions.diff.CreateOrShowDiscussionInDiffActionTest.NEW;
import static com.jetbrains.upsource.idea.discussions.diff.CreateOrShowDiscussionInDiffActionTest.OLD;
import static com.jetbrains.upsource.idea.discussions.diff.CreateOrShowDiscussionInDiffActionTest.openDiff;

/** Job 23: a commit's diff opens the server's diff page of the file; a commit the server does not have is reported instead. */
class OpenDiffInBrowserActionTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private void perform(Editor editor) throws Exception {
    AnAction action = ActionManager.getInstance().getAction("Upsource.OpenDiffInBrowser");
    onEdt(() -> {
      AnAction.perform(action, editor.getContentComponent(), "Diff", null);
      return null;
    });
  }

  @Test
  void diffPageOfTheCommit() throws Exception {
    f = new ReviewsFixture(root);
    String old = f.commit("src/Main.java", OLD, "Field a");
    String head = f.commit("src/Main.java", NEW, "Comment, field b");
    f.git("push", "-q", "origin", "main");
    perform(openDiff(f.project, old, head)[1]);
    f.waitForPrinted("Browser: " + f.server.server.getUrl() + "demo/diff/" + head + "/src/Main.java\n");

    String local = f.commit("src/Main.java", NEW + "// local\n", "Not pushed");
    perform(openDiff(f.project, head, local)[1]);
    f.waitForPrinted(UpsourceBundle.message("cannot.find.commit.in.upsource", local.substring(0, 7)));
  }
}
