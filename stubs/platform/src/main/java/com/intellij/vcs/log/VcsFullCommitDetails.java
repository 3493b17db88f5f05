// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;

public interface VcsFullCommitDetails extends VcsShortCommitDetails {
  VirtualFile getRoot();

  String getSubject();

  String getFullMessage();

  VcsUser getCommitter();

  long getCommitTime();

  Collection<Change> getChanges();
}
