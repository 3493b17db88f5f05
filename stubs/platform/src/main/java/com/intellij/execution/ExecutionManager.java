// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution;

import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

public class ExecutionManager {
  private static final ExecutionManager ourInstance = new ExecutionManager();
  private final RunContentManager myContentManager = new RunContentManager();

  /**
   * The project is ignored and all projects share one instance here, unlike the IDE, where each
   * project has its own.
   */
  public static ExecutionManager getInstance(Project project) { return ourInstance; }

  public RunContentManager getContentManager() { return myContentManager; }
}
