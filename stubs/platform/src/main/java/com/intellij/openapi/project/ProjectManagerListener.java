// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default void projectOpened(Project project) { }

  default void projectClosed(Project project) { }

  default boolean canCloseProject(Project project) { return true; }
}
