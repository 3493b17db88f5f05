// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.border.LineBorder;

public class SideBorder extends LineBorder {
  public static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, ALL = 15;
  private final int mySides;

  public @interface SideMask {
  }

  public SideBorder(Color color, @SideMask int sides) {
    super(color);
    mySides = sides;
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.set((mySides & TOP) != 0 ? 1 : 0, (mySides & LEFT) != 0 ? 1 : 0, (mySides & BOTTOM) != 0 ? 1 : 0, (mySides & RIGHT) != 0 ? 1 : 0);
    return insets;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    g.setColor(getLineColor());
    if ((mySides & TOP) != 0) g.drawLine(x, y, x + w - 1, y);
    if ((mySides & LEFT) != 0) g.drawLine(x, y, x, y + h - 1);
    if ((mySides & BOTTOM) != 0) g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    if ((mySides & RIGHT) != 0) g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
  }
}
