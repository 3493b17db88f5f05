// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcsUtil;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vfs.VirtualFile;

public class VcsUtil {
  public static FilePath getFilePath(VirtualFile file) { return new LocalFilePath(file.getPath(), file.isDirectory()); }

  public static VirtualFile getVcsRootFor(Project project, FilePath file) { return ProjectLevelVcsManager.getInstance(project).getVcsRootFor(file); }
}
