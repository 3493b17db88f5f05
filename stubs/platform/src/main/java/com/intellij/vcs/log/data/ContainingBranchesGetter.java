// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.data;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.VcsLogProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Branches that contain a commit, read by the root's log provider in a pooled thread; the listeners run on the event dispatch thread when they came. */
public class ContainingBranchesGetter {
  private static final Logger LOG = Logger.getInstance(ContainingBranchesGetter.class);
  private final Map<VirtualFile, VcsLogProvider> myProviders;
  /**
   * This cache is never cleared, so branch lists stay as first read after a refresh; the platform
   * drops its cache when the log data changes.
   */
  private final Map<String, List<String>> myCache = new ConcurrentHashMap<>();
  private final List<Runnable> myListeners = new CopyOnWriteArrayList<>();

  ContainingBranchesGetter(Map<VirtualFile, VcsLogProvider> providers) { myProviders = providers; }

  public void addTaskCompletedListener(Runnable listener) { myListeners.add(listener); }

  public void removeTaskCompletedListener(Runnable listener) { myListeners.remove(listener); }

  public List<String> getContainingBranchesFromCache(VirtualFile root, Hash hash) { return myCache.get(root.getPath() + " " + hash.asString()); }

  public List<String> requestContainingBranches(VirtualFile root, Hash hash) {
    List<String> branches = getContainingBranchesFromCache(root, hash);
    if (branches == null && myProviders.containsKey(root)) {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          myCache.put(root.getPath() + " " + hash.asString(), new ArrayList<>(myProviders.get(root).getContainingBranches(root, hash)));
          ApplicationManager.getApplication().invokeLater(() -> myListeners.forEach(Runnable::run));
        }
        catch (VcsException e) {
          LOG.warn(e);
        }
      });
    }
    return branches;
  }
}
