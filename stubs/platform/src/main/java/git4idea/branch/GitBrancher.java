// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.branch;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import git4idea.GitUtil;
import git4idea.repo.GitRepository;
import java.util.List;

/** Checks out through git in a pooled thread, then calls back on the event dispatch thread. */
public class GitBrancher {
  private final Project myProject;

  public GitBrancher(Project project) { myProject = project; }

  public void checkout(String reference, boolean detach, List<GitRepository> repositories, Runnable callInAwtLater) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      for (GitRepository repository : repositories) {
        try {
          GitUtil.git(repository.getRoot(), detach ? new String[]{"checkout", "--detach", reference} : new String[]{"checkout", reference});
        }
        catch (VcsException e) {
          VcsBalloonProblemNotifier.showOverChangesView(myProject, e.getMessage(), MessageType.ERROR);
        }
        repository.update();
      }
      if (callInAwtLater != null) ApplicationManager.getApplication().invokeLater(callInAwtLater);
    });
  }
}
