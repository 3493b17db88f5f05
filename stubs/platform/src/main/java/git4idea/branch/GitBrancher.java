// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.branch;

import git4idea.repo.GitRepository;
import java.util.List;

/** Checkout goes to the git program in a later issue. */
public class GitBrancher {
  public void checkout(String reference, boolean detach, List<GitRepository> repositories, Runnable callInAwtLater) { }
}
