// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.TextRevisionNumber;
import com.intellij.openapi.vcs.changes.VcsContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;

public class GitUtil {
  private static final Logger LOG = Logger.getInstance(GitUtil.class);

  public static GitRepositoryManager getRepositoryManager(Project project) { return ServiceManager.getService(project, GitRepositoryManager.class); }

  public static GitRepository getRepositoryForRootOrLogError(Project project, VirtualFile root) {
    GitRepository repository = getRepositoryManager(project).getRepositoryForRootQuick(root);
    if (repository == null) LOG.error("Repository not found for root " + root);
    return repository;
  }

  /** Runs the git program in the root and returns its output. */
  public static String git(VirtualFile root, String... parameters) throws VcsException {
    return VcsUtil.execute(new File(root.getPath()), Stream.concat(Stream.of("git"), Arrays.stream(parameters)).toArray(String[]::new));
  }

  /** A file of the root (by its path relative to the root) as it is in the revision. */
  public static ContentRevision contentRevision(VirtualFile root, String revision, String path) {
    return new VcsContentRevision(new LocalFilePath(root.getPath() + "/" + path, false), new TextRevisionNumber(revision), new File(root.getPath()),
                                  "git", "show", revision + ":" + path);
  }
}
