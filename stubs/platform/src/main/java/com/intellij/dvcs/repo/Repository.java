// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.dvcs.repo;

import com.intellij.openapi.vfs.VirtualFile;

/** A repository at a root; the VCS program fills its state in a later issue. */
public abstract class Repository {
  private final VirtualFile myRoot;
  protected volatile String myCurrentRevision;
  protected volatile String myCurrentBranchName;

  protected Repository(VirtualFile root) { myRoot = root; }

  public VirtualFile getRoot() { return myRoot; }

  public String getCurrentRevision() { return myCurrentRevision; }

  public String getCurrentBranchName() { return myCurrentBranchName; }

  public void update() { }
}
