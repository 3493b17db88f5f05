// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.dvcs.repo;

import com.intellij.ide.FrameStateListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsRoot;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The repositories of the project's roots of one VCS; they are read again whenever the frame is activated. */
public class RepositoryManager<T extends Repository> {
  protected final Map<String, T> myRepositories = new ConcurrentHashMap<>();

  protected RepositoryManager() { }

  protected RepositoryManager(Project project, Class<? extends AbstractVcs> vcs, Function<VirtualFile, T> factory) {
    // Roots are read only once, here, so a root mapped later never gets a repository, unlike the
    // platform's manager, which follows VCS mapping changes.
    for (VcsRoot root : ProjectLevelVcsManager.getInstance(project).getAllVcsRoots()) {
      if (vcs.isInstance(root.getVcs())) myRepositories.put(root.getPath().getPath(), factory.apply(root.getPath()));
    }
    // Repositories are read again whenever the frame is activated, unlike the platform, which
    // updates them when their repository directory changes.
    ApplicationManager.getApplication().getMessageBus().connect(project).subscribe(FrameStateListener.TOPIC, () ->
      ApplicationManager.getApplication().executeOnPooledThread(() -> myRepositories.values().forEach(Repository::update)));
  }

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
