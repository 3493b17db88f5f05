// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.application;

import java.io.File;

public class PathManager {
  public static String getSystemPath() {
    return System.getProperty("user.home") + File.separator + ".review-host" + File.separator + "system";
  }
}
