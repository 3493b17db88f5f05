// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import javax.swing.Icon;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public interface PlatformIcons {
  /**
   * A drawn grey tick, not the IntelliJ Platform's image.
   */
  Icon CHECK_ICON_SMALL = new Icon() {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(Color.GRAY);
      g.drawPolyline(new int[]{x + 2, x + 5, x + 10}, new int[]{y + 6, y + 9, y + 2}, 3);
    }

    @Override
    public int getIconWidth() { return 12; }

    @Override
    public int getIconHeight() { return 12; }
  };
}
