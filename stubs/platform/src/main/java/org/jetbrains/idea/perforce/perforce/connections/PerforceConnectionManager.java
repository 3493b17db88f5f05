// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce.connections;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.idea.perforce.perforce.P4File;

public class PerforceConnectionManager {
  public static PerforceConnectionManager getInstance(Project project) { return ServiceManager.getService(project, PerforceConnectionManager.class); }

  /**
   * This stub always gives null, unlike the Perforce plug-in, which returns the connection that
   * serves the file.
   */
  public P4Connection getConnectionForFile(VirtualFile file) { return null; }

  public P4Connection getConnectionForFile(P4File file) { return null; }
}
