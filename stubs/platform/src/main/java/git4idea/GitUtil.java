// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

public class GitUtil {
  private static final Logger LOG = Logger.getInstance(GitUtil.class);

  public static GitRepositoryManager getRepositoryManager(Project project) { return ServiceManager.getService(project, GitRepositoryManager.class); }

  public static GitRepository getRepositoryForRootOrLogError(Project project, VirtualFile root) {
    GitRepository repository = getRepositoryManager(project).getRepositoryForRootQuick(root);
    if (repository == null) LOG.error("Repository not found for root " + root);
    return repository;
  }
}
