// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import com.intellij.openapi.vfs.VirtualFile;
import org.zmlx.hg4idea.util.HgUtil;

/** Pulls through hg; a failure is shown to the user. */
public class HgPullCommand {
  private final Project myProject;
  private final VirtualFile myRepo;
  private String mySource;

  public HgPullCommand(Project project, VirtualFile repo) {
    myProject = project;
    myRepo = repo;
  }

  public void setSource(String source) { mySource = source; }

  public void executeInCurrentThread() {
    try {
      HgUtil.hg(myRepo, "pull", mySource);
    }
    catch (VcsException e) {
      VcsBalloonProblemNotifier.showOverChangesView(myProject, e.getMessage(), MessageType.ERROR);
    }
  }
}
