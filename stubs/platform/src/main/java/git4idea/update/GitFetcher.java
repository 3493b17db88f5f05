// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.update;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import git4idea.repo.GitRepository;
import java.util.Collection;

/** Fetching goes to the git program in a later issue. */
public class GitFetcher {
  public GitFetcher(Project project, ProgressIndicator indicator, boolean fetchAll) { }

  public boolean fetchRootsAndNotify(Collection<GitRepository> repositories, String errorNotificationTitle, boolean notifySuccess) { return true; }
}
