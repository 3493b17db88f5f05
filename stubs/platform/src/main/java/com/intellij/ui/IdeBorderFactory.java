// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class IdeBorderFactory {
  public static Border createBorder() { return createBorder(SideBorder.ALL); }

  public static Border createBorder(int borders) { return new SideBorder(Gray._180, borders); }

  public static Border createEmptyBorder() { return createEmptyBorder(0); }

  public static Border createEmptyBorder(int thickness) { return createEmptyBorder(thickness, thickness, thickness, thickness); }

  /**
   * Sizes stay in plain pixels in this stub, while the IDE's factory scales them for screen
   * resolution.
   */
  public static Border createEmptyBorder(int top, int left, int bottom, int right) {
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }
}
