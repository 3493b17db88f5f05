// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.BalloonImpl;

import javax.swing.JComponent;
import java.awt.Point;

public class IdeTooltip {
  final JComponent myComponent;
  final Point myPoint;
  final JComponent myTipComponent;
  private Ui myUi;

  public IdeTooltip(JComponent component, Point point, JComponent tipComponent, Object... identity) {
    myComponent = component;
    myPoint = point;
    myTipComponent = tipComponent;
  }

  public boolean canAutohideOn(TooltipEvent event) { return true; }

  /**
   * Ignored here, as is the preferred position; the IDE's tooltip stores both for display.
   */
  public void setHint(boolean hint) { }

  public void setPreferredPosition(Balloon.Position position) { }

  public void setUi(Ui ui) { myUi = ui; }

  public void hide() {
    if (myUi instanceof BalloonImpl) ((BalloonImpl)myUi).hide();
    setUi(null);
  }

  public interface Ui { }
}
