// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static final Application ourApplication = new Application();

  public static Application getApplication() { return ourApplication; }
}
