// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class EmptyIcon implements Icon {
  public static final EmptyIcon ICON_0 = new EmptyIcon(0, 0), ICON_16 = new EmptyIcon(16, 16);
  private final int myWidth, myHeight;

  public EmptyIcon(int width, int height) {
    myWidth = width;
    myHeight = height;
  }

  public static EmptyIcon create(int width, int height) { return new EmptyIcon(width, height); }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {}

  @Override
  public int getIconWidth() { return myWidth; }

  @Override
  public int getIconHeight() { return myHeight; }
}
