// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.dvcs.repo;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** A repository at a root; update() reads its state from the VCS program, and the listeners hear when HEAD moved. */
public abstract class Repository {
  private final VirtualFile myRoot;
  private final List<Runnable> myListeners = new CopyOnWriteArrayList<>();
  protected volatile String myCurrentRevision;
  protected volatile String myCurrentBranchName;

  protected Repository(VirtualFile root) { myRoot = root; }

  public VirtualFile getRoot() { return myRoot; }

  public String getCurrentRevision() { return myCurrentRevision; }

  public String getCurrentBranchName() { return myCurrentBranchName; }

  public abstract void update();

  protected void setState(String revision, String branch) {
    boolean moved = !Objects.equals(revision, myCurrentRevision) || !Objects.equals(branch, myCurrentBranchName);
    myCurrentRevision = revision;
    myCurrentBranchName = branch;
    if (moved) myListeners.forEach(Runnable::run);
  }

  public void addListener(Runnable listener) { myListeners.add(listener); }
}
