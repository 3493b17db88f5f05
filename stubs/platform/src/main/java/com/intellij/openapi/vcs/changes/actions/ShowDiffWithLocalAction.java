// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ShowDiffWithLocalAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) { }
}
