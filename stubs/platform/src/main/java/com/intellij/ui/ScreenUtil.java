// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class ScreenUtil {
  public static Rectangle getScreenRectangle(int x, int y) { return getScreenRectangle(new Point(x, y)); }

  public static Rectangle getScreenRectangle(Point p) {
    GraphicsConfiguration found = null;
    for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      GraphicsConfiguration gc = d.getDefaultConfiguration();
      if (found == null || gc.getBounds().contains(p)) found = gc;
      if (gc.getBounds().contains(p)) break;
    }
    if (found == null) return new Rectangle(0, 0, 1024, 768);
    Rectangle r = found.getBounds();
    Insets in = Toolkit.getDefaultToolkit().getScreenInsets(found);
    return new Rectangle(r.x + in.left, r.y + in.top, r.width - in.left - in.right, r.height - in.top - in.bottom);
  }

  public static void fitToScreen(Rectangle r) {
    Rectangle screen = getScreenRectangle(r.x, r.y);
    r.width = Math.min(r.width, screen.width);
    r.height = Math.min(r.height, screen.height);
    r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
    r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
  }
}
