// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class WriteCommandAction {
  /**
   * Runs the runnable directly, with no write lock and no undoable command, unlike the platform.
   */
  public static void runWriteCommandAction(Project project, Runnable runnable) { runnable.run(); }
}
