// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.log;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.TimedVcsCommit;
import com.intellij.vcs.log.VcsLogFilterCollection;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.impl.CommitDetails;
import com.intellij.vcs.log.impl.HashImpl;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Branch;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Dates;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Text;
import git4idea.GitUtil;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The log of a Git root, read by git log. */
public class GitLogReader implements VcsLogProvider {
  private static final Logger LOG = Logger.getInstance(GitLogReader.class);
  private final Project myProject;

  public GitLogReader(Project project) { myProject = project; }

  @Override
  public List<TimedVcsCommit> getCommitsMatchingFilter(VirtualFile root, VcsLogFilterCollection filters, int maxCount) throws VcsException {
    Branch branch = filters.get(Branch.class);
    Dates dates = filters.get(Dates.class);
    List<String> parameters = new ArrayList<>(List.of("--date-order", branch == null ? "--all" : branch.name()));
    if (dates != null) parameters.addAll(List.of("--since=" + Instant.ofEpochSecond(dates.after() / 1000), "--until=" + Instant.ofEpochSecond(dates.before() / 1000 + 1)));
    // With a text filter no -n limit is passed and the message is matched only after git returns,
    // unlike the IDE's Git log provider, which hands the text to git log as --grep.
    if (filters.get(Text.class) == null) parameters.add("-n" + maxCount);
    return log(root, parameters).stream().filter(filters::matches).limit(maxCount).collect(Collectors.toList());
  }

  @Override
  public Collection<String> getContainingBranches(VirtualFile root, Hash commitHash) throws VcsException {
    return GitUtil.git(root, "branch", "-a", "--format=%(refname:short)", "--contains", commitHash.asString()).lines()
      .filter(b -> !b.startsWith("(") && !b.endsWith("/HEAD")).collect(Collectors.toList());
  }

  @Override
  public List<CommitDetails> readFullDetails(VirtualFile root, List<String> hashes) throws VcsException {
    List<String> parameters = new ArrayList<>(List.of("--no-walk=unsorted", "--ignore-missing"));
    parameters.addAll(hashes);
    return hashes.isEmpty() ? List.of() : log(root, parameters);
  }

  /**
   * Reads full details, changes included, where the IDE's Git log provider reads only the commit
   * metadata for short details.
   */
  @Override
  public List<CommitDetails> readShortDetails(VirtualFile root, List<String> hashes) throws VcsException { return readFullDetails(root, hashes); }

  @Override
  public void subscribeToRootRefreshEvents(Collection<VirtualFile> roots, Refresher refresher) {
    for (VirtualFile root : roots) GitUtil.getRepositoryManager(myProject).getRepositoryForRootQuick(root).addListener(() -> refresher.refresh(root));
  }

  /** The local and remote branches pointing at each commit, by its hash. */
  public Map<String, List<String>> readBranches(VirtualFile root) throws VcsException {
    Map<String, List<String>> branches = new HashMap<>();
    for (String line : GitUtil.git(root, "for-each-ref", "--format=%(objectname) %(refname:short)", "refs/heads", "refs/remotes").split("\n")) {
      int i = line.indexOf(' ');
      if (i > 0 && !line.endsWith("/HEAD")) branches.computeIfAbsent(line.substring(0, i), k -> new ArrayList<>()).add(line.substring(i + 1));
    }
    return branches;
  }

  private static List<CommitDetails> log(VirtualFile root, List<String> parameters) throws VcsException {
    parameters.addAll(0, List.of("log", "-z", "--format=%H%x00%P%x00%an%x00%ae%x00%at%x00%cn%x00%ce%x00%ct%x00%s%x00%B"));
    String[] f = GitUtil.git(root, parameters.toArray(new String[0])).split("\0", -1);
    List<CommitDetails> result = new ArrayList<>();
    for (int i = 0; i + 10 <= f.length; i += 10) {
      String hash = f[i];
      List<Hash> parents = f[i + 1].isEmpty() ? List.of() : Arrays.stream(f[i + 1].split(" ")).map(HashImpl::build).toList();
      result.add(new CommitDetails(root, HashImpl.build(hash), parents, new CommitDetails.User(f[i + 2], f[i + 3]), Long.parseLong(f[i + 4]) * 1000,
                                   new CommitDetails.User(f[i + 5], f[i + 6]), Long.parseLong(f[i + 7]) * 1000, f[i + 8], f[i + 9].stripTrailing(),
                                   () -> changes(root, hash, parents.isEmpty() ? null : parents.get(0).asString())));
    }
    return result;
  }

  /** The changes against the first parent, renames found by git. */
  private static Collection<Change> changes(VirtualFile root, String hash, String parent) {
    List<Change> changes = new ArrayList<>();
    try {
      String[] t = GitUtil.git(root, parent == null ? new String[]{"diff-tree", "--no-commit-id", "-r", "-z", "--name-status", "--root", hash}
                                                   : new String[]{"diff-tree", "--no-commit-id", "-r", "-z", "-M", "--name-status", parent, hash}).split("\0");
      for (int i = 0; i + 1 < t.length; i++) {
        char status = t[i].charAt(0);
        String path = t[++i];
        String newPath = status == 'R' || status == 'C' ? t[++i] : path;
        changes.add(new Change(status == 'A' || status == 'C' ? null : GitUtil.contentRevision(root, parent, path),
                               status == 'D' ? null : GitUtil.contentRevision(root, hash, newPath)));
      }
    }
    catch (VcsException e) {
      LOG.warn(e);
    }
    return changes;
  }
}
