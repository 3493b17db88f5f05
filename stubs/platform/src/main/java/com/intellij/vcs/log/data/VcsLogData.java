// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.data;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.VcsLogProvider;
import java.util.Map;

/** The log providers of the project's roots, for the log tab to read commits from. */
public class VcsLogData {
  private final Map<VirtualFile, VcsLogProvider> myProviders;
  private final ContainingBranchesGetter myContainingBranchesGetter;

  public VcsLogData(Map<VirtualFile, VcsLogProvider> providers) {
    myProviders = providers;
    myContainingBranchesGetter = new ContainingBranchesGetter(providers);
  }

  public Map<VirtualFile, VcsLogProvider> getLogProviders() { return myProviders; }

  public ContainingBranchesGetter getContainingBranchesGetter() { return myContainingBranchesGetter; }
}
