// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.repo;

import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.project.Project;
import git4idea.GitVcs;

public class GitRepositoryManager extends RepositoryManager<GitRepository> {
  public GitRepositoryManager(Project project) { super(project, GitVcs.class, GitRepository::new); }
}
