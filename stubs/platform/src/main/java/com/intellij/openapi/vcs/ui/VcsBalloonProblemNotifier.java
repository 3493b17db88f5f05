// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;

public class VcsBalloonProblemNotifier {
  /**
   * Prints to standard output instead of showing a balloon.
   */
  public static void showOverChangesView(Project project, String message, MessageType type) { System.out.println("[VCS] " + message); }
}
