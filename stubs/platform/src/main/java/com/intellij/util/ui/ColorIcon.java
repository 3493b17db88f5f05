// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class ColorIcon extends EmptyIcon {
  private final Color myColor;

  public ColorIcon(int size, Color color) {
    super(size, size);
    myColor = color;
  }

  @Override
  public void paintIcon(Component component, Graphics g, int x, int y) {
    g.setColor(myColor);
    g.fillRect(x, y, getIconWidth(), getIconHeight());
  }
}
