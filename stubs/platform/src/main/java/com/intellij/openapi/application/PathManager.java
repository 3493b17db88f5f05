// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

import java.io.File;

public class PathManager {
  /** The host's folders: -Dhost.config and -Dhost.system, by default under ~/.review-host. */
  public static String getConfigPath() { return System.getProperty("host.config", home("config")); }

  public static String getSystemPath() { return System.getProperty("host.system", home("system")); }

  private static String home(String name) { return System.getProperty("user.home") + File.separator + ".review-host" + File.separator + name; }
}
