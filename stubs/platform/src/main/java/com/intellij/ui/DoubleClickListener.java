// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.event.MouseEvent;

public abstract class DoubleClickListener extends ClickListener {
  @Override
  public final boolean onClick(MouseEvent event, int clickCount) { return clickCount == 2 && onDoubleClick(event); }

  protected abstract boolean onDoubleClick(MouseEvent event);
}
