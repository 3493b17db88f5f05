// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui;

import com.intellij.vcs.log.VcsLog;

public class VcsLogUiImpl {
  private final VcsLog myLog;

  public VcsLogUiImpl(VcsLog log) { myLog = log; }

  public VcsLog getVcsLog() { return myLog; }
}
