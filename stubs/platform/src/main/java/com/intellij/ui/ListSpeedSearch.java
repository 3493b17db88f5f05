// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import javax.swing.JList;

public class ListSpeedSearch {
  /**
   * Does nothing here; the platform adds type-to-find to the list.
   */
  public ListSpeedSearch(JList<?> list) {}
}
