// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.data;

public class VcsLogData {
  private final ContainingBranchesGetter myContainingBranchesGetter = new ContainingBranchesGetter();

  public ContainingBranchesGetter getContainingBranchesGetter() { return myContainingBranchesGetter; }
}
