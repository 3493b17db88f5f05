// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea;

import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public class HgRevisionNumber implements VcsRevisionNumber {
  private final String myChangeset;

  public HgRevisionNumber(String changeset) { myChangeset = changeset; }

  public String getChangeset() { return myChangeset; }

  @Override
  public String asString() { return myChangeset; }
}
