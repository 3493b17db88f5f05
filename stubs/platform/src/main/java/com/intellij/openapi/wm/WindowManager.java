// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() { return INSTANCE; }

  public IdeFrame getIdeFrame(Project project) { return null; }

  public StatusBar getStatusBar(Project project) {
    IdeFrame frame = getIdeFrame(project);
    return frame == null ? null : frame.getStatusBar();
  }
}
