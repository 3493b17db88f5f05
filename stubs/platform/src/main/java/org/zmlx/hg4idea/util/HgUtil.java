// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.util;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.zmlx.hg4idea.repo.HgRepositoryManager;

public class HgUtil {
  public static HgRepositoryManager getRepositoryManager(Project project) { return ServiceManager.getService(project, HgRepositoryManager.class); }

  /** Read from the repository's configuration by the hg program in a later issue. */
  public static String getRepositoryDefaultPath(Project project, VirtualFile root) { return null; }
}
