// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class LayeredIcon implements Icon {
  private final Icon[] myIcons;
  private final int[] myX, myY;

  public LayeredIcon(int layerCount) {
    myIcons = new Icon[layerCount];
    myX = new int[layerCount];
    myY = new int[layerCount];
  }

  public void setIcon(Icon icon, int layer) { setIcon(icon, layer, 0, 0); }

  public void setIcon(Icon icon, int layer, int hShift, int vShift) {
    myIcons[layer] = icon;
    myX[layer] = hShift;
    myY[layer] = vShift;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) myIcons[i].paintIcon(c, g, x + myX[i], y + myY[i]);
  }

  @Override
  public int getIconWidth() {
    int w = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) w = Math.max(w, myX[i] + myIcons[i].getIconWidth());
    return w;
  }

  @Override
  public int getIconHeight() {
    int h = 0;
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) h = Math.max(h, myY[i] + myIcons[i].getIconHeight());
    return h;
  }
}
