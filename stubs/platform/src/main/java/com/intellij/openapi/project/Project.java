// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public class Project extends ComponentManager {
  private final String myBasePath;

  public Project(String basePath) { myBasePath = basePath; }

  public String getBasePath() { return myBasePath; }

  /**
   * Always false here, whereas the IDE's default project answers true.
   */
  public boolean isDefault() { return false; }

  public void runWhenProjectIsInitialized(Runnable runnable) {
    com.intellij.openapi.startup.StartupManager.getInstance(this).runWhenProjectIsInitialized(runnable);
  }

  @Override
  public String toString() { return "Project " + myBasePath; }
}
