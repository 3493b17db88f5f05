// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UISettings {
  /**
   * Always turns text antialiasing on, whereas the IDE's follows its antialiasing settings.
   */
  public static void setupAntialiasing(Graphics g) {
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }
}
