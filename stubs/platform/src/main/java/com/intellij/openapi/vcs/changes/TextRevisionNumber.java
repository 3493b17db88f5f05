// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public class TextRevisionNumber implements VcsRevisionNumber {
  private final String myRevision;

  public TextRevisionNumber(String revision) { myRevision = revision; }

  @Override
  public String asString() { return myRevision; }
}
