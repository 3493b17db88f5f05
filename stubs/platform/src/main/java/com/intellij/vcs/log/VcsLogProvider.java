// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;
import java.util.List;

/**
 * The IDE's VcsLogProvider declares more methods than these, such as readFirstBlock.
 */
public interface VcsLogProvider {
  interface Refresher {
    void refresh(VirtualFile root);
  }

  List<TimedVcsCommit> getCommitsMatchingFilter(VirtualFile root, VcsLogFilterCollection filters, int maxCount) throws VcsException;

  Collection<String> getContainingBranches(VirtualFile root, Hash commitHash) throws VcsException;

  List<? extends VcsFullCommitDetails> readFullDetails(VirtualFile root, List<String> hashes) throws VcsException;

  List<? extends VcsShortCommitDetails> readShortDetails(VirtualFile root, List<String> hashes) throws VcsException;

  void subscribeToRootRefreshEvents(Collection<VirtualFile> roots, Refresher refresher);
}
