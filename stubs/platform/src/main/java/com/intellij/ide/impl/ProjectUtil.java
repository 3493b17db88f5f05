// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

import java.awt.Frame;

public class ProjectUtil {
  public static void focusProjectWindow(Project project, boolean stealFocusIfAppInactive) {
    // Raises every visible frame here, not only the project's own.
    for (Frame frame : Frame.getFrames()) {
      if (frame.isVisible()) frame.toFront();
    }
  }
}
