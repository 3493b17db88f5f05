// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

public class BrowserUtil {
  /**
   * Only prints the address here; the IDE opens it in a browser.
   */
  public static void open(String url) { System.out.println("Browser: " + url); }
}
