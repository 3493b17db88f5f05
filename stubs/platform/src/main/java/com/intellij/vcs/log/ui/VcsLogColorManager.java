// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;

public class VcsLogColorManager {
  private final Collection<VirtualFile> myRoots;

  public VcsLogColorManager(Collection<VirtualFile> roots) { myRoots = roots; }

  public boolean hasMultiplePaths() { return myRoots.size() > 1; }
}
