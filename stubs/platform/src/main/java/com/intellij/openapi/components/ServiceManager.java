// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class ServiceManager {
  public static <T> T getService(Class<T> serviceClass) { return ApplicationManager.getApplication().getComponent(serviceClass); }

  public static <T> T getService(Project project, Class<T> serviceClass) { return project.getComponent(serviceClass); }
}
