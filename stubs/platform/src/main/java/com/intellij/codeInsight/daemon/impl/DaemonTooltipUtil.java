// Stand-in for the IDE host's API, written from the plug-in's calls: the tooltip of the editor's text, shown where the mouse is.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.MouseEvent;

public class DaemonTooltipUtil {
  private static JComponent ourComponent;

  /**
   * Shows the annotation text as the editor component's plain Swing tooltip, where the platform
   * shows its own hint popup; defaultOffset is ignored here.
   */
  public static void showInfoTooltip(HighlightInfo info, Editor editor, int defaultOffset) {
    JComponent component = editor.getContentComponent();
    if (component == ourComponent && info.myAnnotation.tooltip.equals(component.getToolTipText())) return;
    cancelTooltips();
    ourComponent = component;
    component.setToolTipText(info.myAnnotation.tooltip);
    // the tooltip manager learns of the text only when the mouse enters, so it is told the mouse is here
    PointerInfo pointer = component.isShowing() ? MouseInfo.getPointerInfo() : null;
    if (pointer == null) return;
    Point p = pointer.getLocation();
    javax.swing.SwingUtilities.convertPointFromScreen(p, component);
    ToolTipManager.sharedInstance().mouseEntered(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
  }

  public static void cancelTooltips() {
    if (ourComponent != null) ourComponent.setToolTipText(null);
    ourComponent = null;
  }
}
