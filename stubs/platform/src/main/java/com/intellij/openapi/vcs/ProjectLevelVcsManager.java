// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import git4idea.GitVcs;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.idea.svn.SvnVcs;
import org.zmlx.hg4idea.HgVcs;

/** Knows the project's VCS roots: the project folder and its subfolders that hold .git, .hg or .svn, found at the first request. */
public class ProjectLevelVcsManager {
  public static final Topic<VcsMappingListener> VCS_CONFIGURATION_CHANGED = new Topic<>("VCS configuration changed", VcsMappingListener.class);
  private final Project myProject;
  private volatile VcsRoot[] myRoots;

  public ProjectLevelVcsManager(Project project) { myProject = project; }

  public static ProjectLevelVcsManager getInstance(Project project) { return ServiceManager.getService(project, ProjectLevelVcsManager.class); }

  public VcsRoot[] getAllVcsRoots() {
    // Roots are scanned from disk once and then kept, so a repository created later is never seen.
    // The platform's manager follows the project's configured VCS mappings instead.
    if (myRoots == null) {
      List<VcsRoot> roots = new ArrayList<>();
      if (myProject.getBasePath() != null) findRoots(new File(myProject.getBasePath()), roots);
      myRoots = roots.toArray(new VcsRoot[0]);
    }
    return myRoots;
  }

  private void findRoots(File dir, List<VcsRoot> roots) {
    Class<? extends AbstractVcs> vcs = new File(dir, ".git").exists() ? GitVcs.class : new File(dir, ".hg").isDirectory() ? HgVcs.class :
                                       new File(dir, ".svn").isDirectory() ? SvnVcs.class : null;
    if (vcs != null) roots.add(new VcsRoot(ServiceManager.getService(myProject, vcs), LocalFileSystem.getInstance().findFileByPath(dir.getPath())));
    File[] children = dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
    if (children != null) for (File child : children) findRoots(child, roots);
  }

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
