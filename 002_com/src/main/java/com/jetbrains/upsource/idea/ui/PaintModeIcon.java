/*
 * Wraps an icon, reporting its size unchanged and painting it through a copy of the Graphics set
 * to paint mode.
 */
package com.jetbrains.upsource.idea.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Paints the given icon in paint mode, so it overwrites what is below even when the component
 * paints in XOR mode.
 */
public class PaintModeIcon implements Icon {
  @NotNull private final Icon myIcon;

  public PaintModeIcon(@NotNull Icon icon) {
    myIcon = icon;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The copy is disposed in finally, so the caller's Graphics keeps its mode even when painting
    // throws.
    Graphics g2 = g.create();
    try {
      g2.setPaintMode();
      myIcon.paintIcon(c, g2, x, y);
    }
    finally {
      g2.dispose();
    }
  }

  @Override
  public int getIconWidth() {
    return myIcon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return myIcon.getIconHeight();
  }
}
