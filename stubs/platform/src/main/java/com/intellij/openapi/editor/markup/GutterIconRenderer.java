// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public abstract Icon getIcon();

  public String getTooltipText() { return null; }

  public boolean isNavigateAction() { return false; }

  public AnAction getClickAction() { return null; }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
