// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

public class PathUtil {
  public static String getFileName(String path) {
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
}
