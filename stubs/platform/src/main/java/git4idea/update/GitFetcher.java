// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.update;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import git4idea.GitUtil;
import git4idea.repo.GitRepository;
import java.util.Collection;

/** Fetches through git; a failure is shown to the user and makes the result false. */
public class GitFetcher {
  private final Project myProject;
  private final boolean myFetchAll;

  public GitFetcher(Project project, ProgressIndicator indicator, boolean fetchAll) {
    myProject = project;
    myFetchAll = fetchAll;
  }

  /**
   * This stub ignores the indicator and notifySuccess, while the Git plug-in shows progress on the
   * indicator and shows a success notice when notifySuccess is true.
   */
  public boolean fetchRootsAndNotify(Collection<GitRepository> repositories, String errorNotificationTitle, boolean notifySuccess) {
    boolean result = true;
    for (GitRepository repository : repositories) {
      try {
        GitUtil.git(repository.getRoot(), myFetchAll ? new String[]{"fetch", "--all"} : new String[]{"fetch"});
      }
      catch (VcsException e) {
        VcsBalloonProblemNotifier.showOverChangesView(myProject, (errorNotificationTitle == null ? "" : errorNotificationTitle + ": ") + e.getMessage(), MessageType.ERROR);
        result = false;
      }
      repository.update();
    }
    return result;
  }
}
