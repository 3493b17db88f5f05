// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

public class Separator extends AnAction {
  public Separator() { }

  public Separator(String text) { super(text); }

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
