// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
  private boolean myPopup;

  public boolean isPopup() { return myPopup; }

  public void setPopup(boolean popup) { myPopup = popup; }

  public abstract AnAction[] getChildren(AnActionEvent e);

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
