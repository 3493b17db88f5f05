// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.jcef;

public class JBCefApp {
  /**
   * Always false here, even where the real one finds JCEF available.
   */
  public static boolean isSupported() { return false; }
}
