// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class CenteredIcon implements Icon {
  private final Icon myIcon;
  private final int myWidth, myHeight;

  /**
   * The flag centredInComponent is ignored; the platform's icon then centres in the component's
   * size instead of in the given width and height.
   */
  public CenteredIcon(Icon icon, int width, int height, boolean centredInComponent) {
    myIcon = icon;
    myWidth = width;
    myHeight = height;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    myIcon.paintIcon(c, g, x + (myWidth - myIcon.getIconWidth()) / 2, y + (myHeight - myIcon.getIconHeight()) / 2);
  }

  @Override
  public int getIconWidth() { return myWidth; }

  @Override
  public int getIconHeight() { return myHeight; }
}
