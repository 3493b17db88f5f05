// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = point;
  }

  public RelativePoint(MouseEvent event) { this(event.getComponent(), event.getPoint()); }

  public RelativePoint(Point screenPoint) { this(null, screenPoint); }

  public static RelativePoint getCenterOf(JComponent component) {
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
  }

  public static RelativePoint getSouthWestOf(JComponent component) {
    return new RelativePoint(component, new Point(0, component.getHeight()));
  }

  public Component getComponent() { return myComponent; }

  public Point getScreenPoint() {
    Point p = new Point(myPoint);
    if (myComponent != null && myComponent.isShowing()) SwingUtilities.convertPointToScreen(p, myComponent);
    return p;
  }
}
