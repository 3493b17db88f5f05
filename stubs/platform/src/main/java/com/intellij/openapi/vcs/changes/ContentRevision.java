// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public interface ContentRevision {
  String getContent() throws VcsException;

  FilePath getFile();

  VcsRevisionNumber getRevisionNumber();
}
