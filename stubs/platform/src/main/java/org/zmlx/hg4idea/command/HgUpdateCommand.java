// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import com.intellij.openapi.vfs.VirtualFile;
import org.zmlx.hg4idea.util.HgUtil;

/** Updates the working directory through hg in a pooled thread, then calls back on the event dispatch thread. */
public class HgUpdateCommand {
  public static void updateRepoTo(Project project, VirtualFile repo, String revision, Runnable callInAwtLater) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        HgUtil.hg(repo, "update", "-r", revision);
      }
      catch (VcsException e) {
        VcsBalloonProblemNotifier.showOverChangesView(project, e.getMessage(), MessageType.ERROR);
      }
      HgUtil.getRepositoryManager(project).getRepositoryForRoot(repo).update();
      if (callInAwtLater != null) ApplicationManager.getApplication().invokeLater(callInAwtLater);
    });
  }
}
