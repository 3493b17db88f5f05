// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolWindowManagerEx extends ToolWindowManager {
  private final Map<String, ToolWindow> myToolWindows = new ConcurrentHashMap<>();
  private final List<ToolWindowManagerAdapter> myListeners = new CopyOnWriteArrayList<>();

  @Override
  public ToolWindow getToolWindow(String id) { return id == null ? null : myToolWindows.get(id); }

  public void addToolWindowManagerListener(ToolWindowManagerAdapter listener) { myListeners.add(listener); }

  /** Called by the host for each tool window of the descriptor. */
  public ToolWindow registerToolWindow(String id, String anchor, ToolWindowFactory factory, Project project) {
    ToolWindow toolWindow = new ToolWindow(id, anchor, factory, project, this);
    // A second window with the same id replaces the first here; the platform refuses a duplicate
    // id.
    myToolWindows.put(id, toolWindow);
    for (ToolWindowManagerAdapter listener : myListeners) listener.toolWindowRegistered(id);
    return toolWindow;
  }

  public void fireStateChanged() {
    for (ToolWindowManagerAdapter listener : myListeners) listener.stateChanged();
  }
}
