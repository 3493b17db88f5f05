// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.VcsException;

public interface BinaryContentRevision extends ContentRevision {
  byte[] getBinaryContent() throws VcsException;
}
