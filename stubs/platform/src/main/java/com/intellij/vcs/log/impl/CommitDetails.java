// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.impl;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.VcsFullCommitDetails;
import com.intellij.vcs.log.VcsUser;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** A commit as the VCS program reported it; its changes are read when asked for. */
public record CommitDetails(VirtualFile getRoot, Hash getId, List<Hash> getParents, VcsUser getAuthor, long getAuthorTime, VcsUser getCommitter,
                            long getCommitTime, String getSubject, String getFullMessage, Supplier<Collection<Change>> changes)
  implements VcsFullCommitDetails {
  public record User(String getName, String email) implements VcsUser {
    @Override
    public String toString() { return getName + " <" + email + ">"; }
  }

  @Override
  public long getTimestamp() { return getCommitTime; }

  @Override
  public Collection<Change> getChanges() { return changes.get(); }
}
