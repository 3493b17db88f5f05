// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.startup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class StartupManager {
  private static final StartupManager INSTANCE = new StartupManager();

  public static StartupManager getInstance(Project project) { return INSTANCE; }

  /**
   * Always deferred through invokeLater, whereas the IDE runs it at once for an initialized
   * project.
   */
  public void runWhenProjectIsInitialized(Runnable runnable) { ApplicationManager.getApplication().invokeLater(runnable); }
}
