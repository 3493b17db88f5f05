// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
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
}
