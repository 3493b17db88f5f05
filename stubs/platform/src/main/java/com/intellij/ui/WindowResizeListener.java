// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class WindowResizeListener extends MouseAdapter {
  private final Component myContent;
  private final Insets myBorder;
  private Point myStart;
  private Rectangle myBounds;
  private int mySides;

  /**
   * The corner icon is ignored and no resize cursor is ever set, unlike the platform listener,
   * which treats the icon as a resize handle and changes the cursor over the border.
   */
  public WindowResizeListener(Component content, Insets border, Icon corner) {
    myContent = content;
    myBorder = border;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    Window w = SwingUtilities.getWindowAncestor(myContent);
    Component c = e.getComponent();
    if (w == null || c == null) return;
    Point p = e.getPoint();
    mySides = (p.x < myBorder.left ? 1 : 0) | (p.y < myBorder.top ? 2 : 0) | (p.x >= c.getWidth() - myBorder.right ? 4 : 0) |
              (p.y >= c.getHeight() - myBorder.bottom ? 8 : 0);
    myStart = e.getLocationOnScreen();
    myBounds = w.getBounds();
    if (mySides != 0) e.consume();
  }

  @Override
  public void mouseReleased(MouseEvent e) { mySides = 0; }

  @Override
  public void mouseDragged(MouseEvent e) {
    Window w = SwingUtilities.getWindowAncestor(myContent);
    if (mySides == 0 || w == null) return;
    int dx = e.getXOnScreen() - myStart.x, dy = e.getYOnScreen() - myStart.y;
    Rectangle r = new Rectangle(myBounds);
    if ((mySides & 1) != 0) { r.x += dx; r.width -= dx; }
    if ((mySides & 2) != 0) { r.y += dy; r.height -= dy; }
    if ((mySides & 4) != 0) r.width += dx;
    if ((mySides & 8) != 0) r.height += dy;
    w.setBounds(r);
    w.validate();
    e.consume();
  }
}
