// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static volatile Application ourApplication = new Application();

  public static Application getApplication() { return ourApplication; }

  /** Called by the host when it starts an application. */
  public static void setApplication(Application application) { ourApplication = application; }
}
