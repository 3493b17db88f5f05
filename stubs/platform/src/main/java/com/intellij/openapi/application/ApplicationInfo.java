// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() { return INSTANCE; }

  /**
   * A fixed build number, while the platform reports the running IDE's build.
   */
  public BuildNumber getBuild() { return BuildNumber.fromString("999.SNAPSHOT"); }
}
