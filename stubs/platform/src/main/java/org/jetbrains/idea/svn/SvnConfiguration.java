// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.idea.svn.update.UpdateRootInfo;

public class SvnConfiguration {
  private final Map<File, UpdateRootInfo> myUpdateRootInfos = new ConcurrentHashMap<>();

  /**
   * Ignores vcs, which the real class uses to build each new info.
   */
  public static SvnConfiguration getInstance(Project project) { return ServiceManager.getService(project, SvnConfiguration.class); }

  public UpdateRootInfo getUpdateRootInfo(File file, SvnVcs vcs) { return myUpdateRootInfos.computeIfAbsent(file, f -> new UpdateRootInfo()); }
}
