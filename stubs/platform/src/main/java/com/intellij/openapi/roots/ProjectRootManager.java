// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** The project's one content root is its base folder. */
public class ProjectRootManager {
  private final Project myProject;

  private ProjectRootManager(Project project) { myProject = project; }

  /**
   * Gives a new instance on each call rather than one per-project service as in the IDE.
   */
  public static ProjectRootManager getInstance(Project project) { return new ProjectRootManager(project); }

  public VirtualFile[] getContentRoots() {
    VirtualFile root = myProject.getBasePath() == null ? null : LocalFileSystem.getInstance().findFileByPath(myProject.getBasePath());
    return root == null ? new VirtualFile[0] : new VirtualFile[]{root};
  }
}
