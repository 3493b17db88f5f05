// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;

import javax.swing.JComponent;

public class DaemonTooltipUtil {
  private static JComponent ourComponent;

  public static void showInfoTooltip(HighlightInfo info, Editor editor, int defaultOffset) {
    cancelTooltips();
    ourComponent = editor.getContentComponent();
    ourComponent.setToolTipText(info.myAnnotation.tooltip);
  }

  public static void cancelTooltips() {
    if (ourComponent != null) ourComponent.setToolTipText(null);
    ourComponent = null;
  }
}
