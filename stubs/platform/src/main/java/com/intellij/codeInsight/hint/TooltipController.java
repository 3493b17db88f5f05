// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.hint;

import com.intellij.codeInsight.daemon.impl.DaemonTooltipUtil;

import java.awt.event.MouseEvent;

public class TooltipController {
  public void cancelTooltips() { DaemonTooltipUtil.cancelTooltips(); }

  public boolean shouldSurvive(MouseEvent e) { return false; }
}
