// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class EmptyAction extends AnAction {
  private EmptyAction(String text, Icon icon) { super(text, null, icon); }

  /**
   * The alwaysEnabled flag is ignored here, unlike the IDE's.
   */
  public static AnAction createEmptyAction(String name, Icon icon, boolean alwaysEnabled) { return new EmptyAction(name, icon); }

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
