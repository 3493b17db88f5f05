// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  protected DumbAwareAction() { }

  protected DumbAwareAction(String text) { super(text); }

  protected DumbAwareAction(String text, String description, Icon icon) { super(text, description, icon); }
}
