// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.data;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Branches are read from the VCS program in a later issue; until then none are known. */
public class ContainingBranchesGetter {
  private final List<Runnable> myListeners = new CopyOnWriteArrayList<>();

  public void addTaskCompletedListener(Runnable listener) { myListeners.add(listener); }

  public void removeTaskCompletedListener(Runnable listener) { myListeners.remove(listener); }

  public List<String> getContainingBranchesFromCache(VirtualFile root, Hash hash) { return null; }

  public List<String> requestContainingBranches(VirtualFile root, Hash hash) { return null; }
}
