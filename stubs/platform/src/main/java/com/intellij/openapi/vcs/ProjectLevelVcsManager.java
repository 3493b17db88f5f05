// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

/** Knows the project's VCS roots; none are detected yet (the VCS programs are handed on to later). */
public class ProjectLevelVcsManager {
  public static final Topic<VcsMappingListener> VCS_CONFIGURATION_CHANGED = new Topic<>("VCS configuration changed", VcsMappingListener.class);

  public static ProjectLevelVcsManager getInstance(Project project) { return ServiceManager.getService(project, ProjectLevelVcsManager.class); }

  public VcsRoot[] getAllVcsRoots() { return new VcsRoot[0]; }

  public AbstractVcs getVcsFor(VirtualFile file) {
    VcsRoot root = findRoot(file.getPath());
    return root == null ? null : root.getVcs();
  }

  public VirtualFile getVcsRootFor(VirtualFile file) {
    VcsRoot root = file == null ? null : findRoot(file.getPath());
    return root == null ? null : root.getPath();
  }

  public VirtualFile getVcsRootFor(FilePath file) {
    VcsRoot root = file == null ? null : findRoot(file.getPath());
    return root == null ? null : root.getPath();
  }

  private VcsRoot findRoot(String path) {
    VcsRoot best = null;
    for (VcsRoot root : getAllVcsRoots()) {
      String p = root.getPath().getPath();
      if ((path.equals(p) || path.startsWith(p + "/")) && (best == null || p.length() > best.getPath().getPath().length())) best = root;
    }
    return best;
  }
}
