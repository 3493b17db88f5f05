/*
 * Sets up a repository with a.txt committed, then changes a.txt, adds b.txt, configures the
 * project, and makes ticking the review option the default. The first commit goes through
 * CommitChangeListDialog with the plug-in panel's box unticked. It checks the log subject, a clean
 * status, and that the stored default follows the unticked choice. The second commit ticks git's
 * option box and checks that the commit count stays at 2.
 */
package com.jetbrains.upsource.idea.vcs;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.vcs.UpsourceVcsLogPopupActionGroupTest.configure;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.gitRepository;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.run;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.reviews.UpsourceReviewAfterCheckinConfigurationPanel;
import git4idea.checkin.GitCheckinEnvironment.GitCheckinOptions;
import java.io.File;
import java.nio.file.Path;
import javax.swing.JCheckBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14 without the server: the plug-in's panel in the commit dialog hands its choice to the checkin handler, and the commit and amend go through git. */
class UpsourceCheckinHandlerFactoryTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  private static RefreshableOnComponent component(CommitChangeListDialog dialog, Class<?> type) {
    // Takes the first additional component of the given type; orElseThrow fails when the dialog
    // has none.
    return dialog.getAdditionalComponents().stream().filter(type::isInstance).findFirst().orElseThrow();
  }

  @Test
  void commitAndAmendFromTheDialogWithTheReviewOptionTurnedOff() throws Exception {
    host = new HostFixture(root);
    File dir = host.projectDir;
    gitRepository(dir, "a.txt", "one\n", "first");
    write(dir, "a.txt", "two\n");
    write(dir, "b.txt", "new\n");
    Project project = host.start();
    configure(project, dir);
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    // Setting the default on the state directly makes the box start ticked, which the dialog block
    // asserts.
    settings.getState().setChooseReviewCommitOptionByDefault(true);

    assertTrue(onEdt(() -> {
      CommitChangeListDialog dialog = new CommitChangeListDialog(project);
      // The first child of the panel's component is taken as the review check box.
      JCheckBox review = (JCheckBox)component(dialog, UpsourceReviewAfterCheckinConfigurationPanel.class).getComponent().getComponent(0);
      assertTrue(review.isSelected());
      review.setSelected(false);
      dialog.setCommitMessage("second");
      return dialog.commit();
    }));
    assertEquals("second\n", run(dir, "git", "log", "-1", "--format=%s"));
    // Empty porcelain output means nothing is left over, so the untracked b.txt went into the
    // commit too.
    assertEquals("", run(dir, "git", "status", "--porcelain"));
    // The handler stores the choice after the commit, so the test polls for the flag to turn
    // false.
    waitUntil("the handler keeps the choice", () -> !settings.getState().isChooseReviewCommitOptionByDefault());

    write(dir, "a.txt", "three\n");
    assertTrue(onEdt(() -> {
      CommitChangeListDialog dialog = new CommitChangeListDialog(project);
      ((JCheckBox)component(dialog, GitCheckinOptions.class).getComponent()).setSelected(true);
      dialog.setCommitMessage("second, amended");
      return dialog.commit();
    }));
    // The commit count output "2\n" and the subject line are joined so one assertion checks both.
    assertEquals("2\nsecond, amended\n", run(dir, "git", "rev-list", "--count", "HEAD") + run(dir, "git", "log", "-1", "--format=%s"));
  }
}
