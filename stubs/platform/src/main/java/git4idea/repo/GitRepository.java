// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.repo;

import com.intellij.dvcs.repo.Repository;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** HEAD, the current branch and the remotes of a Git root, read by git. */
public class GitRepository extends Repository {
  protected volatile List<GitRemote> myRemotes = List.of();

  public GitRepository(VirtualFile root) {
    super(root);
    update();
  }

  public Collection<GitRemote> getRemotes() { return myRemotes; }

  @Override
  public void update() {
    Map<String, List<String>> urls = new LinkedHashMap<>();
    try {
      for (String line : GitUtil.git(getRoot(), "config", "--get-regexp", "^remote\\..*\\.url$").split("\n")) {
        int i = line.indexOf(' ');
        urls.computeIfAbsent(line.substring(0, i), k -> new ArrayList<>()).add(line.substring(i + 1));
      }
    }
    catch (VcsException ignored) { // no remotes
    }
    myRemotes = urls.values().stream().map(GitRemote::new).toList();
    String[] head;
    try {
      head = GitUtil.git(getRoot(), "rev-parse", "HEAD", "--abbrev-ref", "HEAD").split("\n");
    }
    catch (VcsException e) { // no commit yet
      head = new String[]{null, "HEAD"};
    }
    setState(head[0], head[1].equals("HEAD") ? null : head[1]);
  }
}
