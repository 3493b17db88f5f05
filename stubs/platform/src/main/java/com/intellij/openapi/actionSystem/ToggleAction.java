// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
  public ToggleAction() { }

  public ToggleAction(String text, String description, Icon icon) { super(text, description, icon); }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public void actionPerformed(AnActionEvent e) { setSelected(e, !isSelected(e)); }

  public boolean displayTextInToolbar() { return false; }
}
