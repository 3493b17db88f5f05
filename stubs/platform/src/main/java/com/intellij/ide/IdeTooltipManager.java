// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

import com.intellij.ui.HintHint;

import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;

public class IdeTooltipManager {
  private static final IdeTooltipManager ourInstance = new IdeTooltipManager();

  public static IdeTooltipManager getInstance() { return ourInstance; }

  public static JEditorPane initPane(String text, HintHint hintHint, JLayeredPane layeredPane) {
    JEditorPane pane = new JEditorPane("text/html", text);
    pane.setEditable(false);
    return pane;
  }

  /**
   * Always false here, even with a tooltip open; the IDE reports whether one is shown.
   */
  public boolean hasCurrent() { return false; }

  public void show(IdeTooltip tooltip, boolean now) {
    tooltip.setUi(com.intellij.ui.BalloonImpl.show(tooltip.myComponent, tooltip.myPoint, tooltip.myTipComponent));
  }
}
