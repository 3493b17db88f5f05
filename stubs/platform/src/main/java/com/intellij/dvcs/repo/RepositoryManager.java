// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.dvcs.repo;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryManager<T extends Repository> {
  protected final Map<String, T> myRepositories = new ConcurrentHashMap<>();

  public T getRepositoryForRootQuick(VirtualFile root) { return root == null ? null : myRepositories.get(root.getPath()); }

  public T getRepositoryForFile(VirtualFile file) {
    T best = null;
    for (T repository : myRepositories.values()) {
      if (VfsUtilCore.isAncestor(repository.getRoot(), file, false) &&
          (best == null || VfsUtilCore.isAncestor(best.getRoot(), repository.getRoot(), true))) best = repository;
    }
    return best;
  }
}
