// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.ide.IdeTooltip;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/** A tooltip balloon: the tip component in a Swing popup under the given point. */
public class BalloonImpl implements Balloon, IdeTooltip.Ui {
  private Popup myPopup;

  public BalloonImpl() { }

  BalloonImpl(JComponent owner, Point point, JComponent content) {
    Point screen = new Point(point);
    SwingUtilities.convertPointToScreen(screen, owner);
    myPopup = PopupFactory.getSharedInstance().getPopup(owner, content, screen.x, screen.y + 16);
    myPopup.show();
  }

  public static BalloonImpl show(JComponent owner, Point point, JComponent content) {
    return new BalloonImpl(owner, point, content);
  }

  public boolean isVisible() { return myPopup != null; }

  public void hide() {
    if (myPopup != null) myPopup.hide();
    myPopup = null;
  }

  /**
   * Always false here; the platform checks whether the mouse heads toward the balloon.
   */
  public boolean isMovingForward(RelativePoint target) { return false; }
}
