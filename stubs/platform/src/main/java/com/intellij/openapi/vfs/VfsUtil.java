// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vfs;

public class VfsUtil extends VfsUtilCore {
  public static String pathToUrl(String path) { return "file://" + toSystemIndependent(path); }

  public static String urlToPath(String url) {
    // Only file URLs lose their prefix; the platform strips any protocol.
    return url == null ? "" : url.startsWith("file://") ? url.substring("file://".length()) : url;
  }
}
