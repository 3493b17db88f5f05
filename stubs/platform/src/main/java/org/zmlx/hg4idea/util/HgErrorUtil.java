// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class HgErrorUtil {
  /**
   * Does nothing here; the real method marks the root dirty so its changes are rescanned.
   */
  public static void markDirtyAndHandleErrors(Project project, VirtualFile root) { }
}
