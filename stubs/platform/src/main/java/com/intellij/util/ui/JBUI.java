// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class JBUI {
  /**
   * Values are returned unchanged; the platform multiplies them by the IDE's scale factor, so
   * nothing here is scaled for HiDPI.
   */
  public static int scale(int i) { return i; }

  public static float scale(float f) { return f; }

  public static Dimension size(int width, int height) { return new Dimension(width, height); }

  public static Insets insetsLeft(int left) { return new Insets(0, left, 0, 0); }

  /**
   * These borders are not scaled, unlike the platform's, which scale their offsets.
   */
  public static class Borders {
    public static Border empty(int top, int left, int bottom, int right) {
      return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    public static Border empty(int topAndBottom, int leftAndRight) { return empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight); }

    public static Border empty(int offsets) { return empty(offsets, offsets); }

    public static Border emptyTop(int offset) { return empty(offset, 0, 0, 0); }

    public static Border emptyLeft(int offset) { return empty(0, offset, 0, 0); }

    public static Border emptyBottom(int offset) { return empty(0, 0, offset, 0); }

    public static Border emptyRight(int offset) { return empty(0, 0, 0, offset); }
  }
}
