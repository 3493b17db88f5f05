// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.scale;

public class JBUIScale {
  /**
   * Always false here, even under a user scale above 1.
   */
  public static boolean isUsrHiDPI() { return false; }
}
