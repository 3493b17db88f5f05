// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.Insets;

public class JBInsets {
  public static void removeFrom(Dimension size, Insets insets) {
    size.width -= insets.left + insets.right;
    size.height -= insets.top + insets.bottom;
  }
}
