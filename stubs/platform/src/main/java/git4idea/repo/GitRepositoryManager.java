// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.repo;

import com.intellij.dvcs.repo.RepositoryManager;

public class GitRepositoryManager extends RepositoryManager<GitRepository> {
}
