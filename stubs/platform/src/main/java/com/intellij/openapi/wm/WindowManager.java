// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() { return INSTANCE; }

  private final Map<Project, IdeFrame> myFrames = new ConcurrentHashMap<>();

  public IdeFrame getIdeFrame(Project project) { return project == null ? null : myFrames.get(project); }

  /** Called by the host when it opens or closes a project's frame. */
  public void setIdeFrame(Project project, IdeFrame frame) {
    if (frame == null) myFrames.remove(project); else myFrames.put(project, frame);
  }

  public StatusBar getStatusBar(Project project) {
    IdeFrame frame = getIdeFrame(project);
    return frame == null ? null : frame.getStatusBar();
  }
}
