// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 16: closing the project with unsent draft comments asks; cancel keeps it open, OK closes and keeps them, remove closes without them. */
class UncommittedChangesNotifierTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception {
    System.clearProperty("host.answer");
    f.stop();
  }

  private static boolean close(Project project, int answer) throws Exception {
    System.setProperty("host.answer", String.valueOf(answer));
    return onEdt(() -> ProjectManager.getInstance().closeProject(project));
  }

  private static UncommittedDiscussionsManager drafts(Project project) throws Exception {
    waitUntil("the draft comments are loaded", () -> UncommittedDiscussionsManager.getInstance(project) != null);
    return onEdt(() -> UncommittedDiscussionsManager.getInstance(project));
  }

  @Test
  void asksWhatToDoWithDraftComments() throws Exception {
    f = new ReviewsFixture(root);
    drafts(f.project).addDiscussion("src/Main.java", "class Main {}\n", new TextRange(0, 5), "Why a class?");

    assertFalse(close(f.project, 2));
    f.waitForPrinted(UpsourceBundle.message("uncommitted.changes.before.closing.notification"));
    assertTrue(f.printed.toString().contains(".../src/Main.java"), f.printed.toString());

    System.setProperty("host.answer", "0");
    Launcher.stop();
    Project project = f.server.startHost();
    UncommittedDiscussionsManager drafts = drafts(project);
    assertEquals(List.of("src/Main.java"), drafts.getRelativePaths());
    assertTrue(close(project, 1));
    assertEquals(List.of(), drafts.getRelativePaths());
  }
}
