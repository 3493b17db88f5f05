// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ToolWindowManager {
  private static final Map<Project, ToolWindowManagerEx> ourManagers = new WeakHashMap<>();

  public static synchronized ToolWindowManager getInstance(Project project) {
    // Kept in a static weak map here rather than as a project service.
    return ourManagers.computeIfAbsent(project, p -> new ToolWindowManagerEx());
  }

  public abstract ToolWindow getToolWindow(String id);
}
