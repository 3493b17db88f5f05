// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util;

public class SystemInfo {
  public static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
}
