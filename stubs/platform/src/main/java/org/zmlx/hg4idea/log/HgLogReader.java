// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.log;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.TimedVcsCommit;
import com.intellij.vcs.log.VcsLogFilterCollection;
import com.intellij.vcs.log.VcsLogProvider;
import com.intellij.vcs.log.impl.CommitDetails;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Branch;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.zmlx.hg4idea.util.HgUtil;

/** The log of a Mercurial root, read by hg log; matching commits come oldest first. */
public class HgLogReader implements VcsLogProvider {
  private final Project myProject;

  public HgLogReader(Project project) { myProject = project; }

  @Override
  public List<TimedVcsCommit> getCommitsMatchingFilter(VirtualFile root, VcsLogFilterCollection filters, int maxCount) throws VcsException {
    Branch branch = filters.get(Branch.class);
    List<String> revset = branch == null ? List.of() : List.of("-r", "reverse(ancestors(" + (branch.name().equals("HEAD") ? "." : branch.name()) + "))");
    List<TimedVcsCommit> result = new ArrayList<>(HgHistoryUtil.history(myProject, root, -1, revset, true).stream().filter(filters::matches).limit(maxCount).toList());
    Collections.reverse(result);
    return result;
  }

  @Override
  public Collection<String> getContainingBranches(VirtualFile root, Hash commitHash) throws VcsException {
    return List.of(HgUtil.hg(root, "log", "-r", commitHash.asString(), "--template", "{branch}"));
  }

  @Override
  public List<CommitDetails> readFullDetails(VirtualFile root, List<String> hashes) throws VcsException {
    return hashes.isEmpty() ? List.of() : HgHistoryUtil.history(myProject, root, -1, HgHistoryUtil.prepareHashes(hashes), true);
  }

  /**
   * Short details are the full details here, changes included; the real log reads short details
   * without their files.
   */
  @Override
  public List<CommitDetails> readShortDetails(VirtualFile root, List<String> hashes) throws VcsException { return readFullDetails(root, hashes); }

  @Override
  public void subscribeToRootRefreshEvents(Collection<VirtualFile> roots, Refresher refresher) {
    for (VirtualFile root : roots) HgUtil.getRepositoryManager(myProject).getRepositoryForRoot(root).addListener(() -> refresher.refresh(root));
  }
}
