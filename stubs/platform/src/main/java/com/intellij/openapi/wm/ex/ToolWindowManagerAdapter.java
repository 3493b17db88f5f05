// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm.ex;

public class ToolWindowManagerAdapter {
  public void toolWindowRegistered(String id) {}

  public void stateChanged() {}
}
