// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class SingleRootFileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;

  /**
   * eventSystemEnabled is ignored here; the platform keeps it.
   */
  public SingleRootFileViewProvider(PsiManager manager, VirtualFile file, boolean eventSystemEnabled) {
    myManager = manager;
    myFile = file;
  }

  public PsiManager getManager() { return myManager; }

  public VirtualFile getVirtualFile() { return myFile; }
}
