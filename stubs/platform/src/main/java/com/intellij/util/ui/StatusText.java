// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class StatusText {
  private String myText = getDefaultEmptyText();

  /**
   * The owner is ignored; the platform's StatusText attaches to it for mouse clicks and repaints.
   */
  public StatusText(Component owner) {}

  public static String getDefaultEmptyText() { return "Nothing to show"; }

  public String getText() { return myText; }

  public StatusText setText(String text) {
    myText = text;
    return this;
  }

  protected boolean isStatusVisible() { return !myText.isEmpty(); }

  public void paint(Component owner, Graphics g) {
    if (!isStatusVisible()) return;
    g.setColor(UIUtil.getInactiveTextColor());
    g.setFont(owner.getFont());
    FontMetrics fm = g.getFontMetrics();
    g.drawString(myText, (owner.getWidth() - fm.stringWidth(myText)) / 2, Math.min(owner.getHeight() / 2, 30) + fm.getAscent() / 2);
  }
}
