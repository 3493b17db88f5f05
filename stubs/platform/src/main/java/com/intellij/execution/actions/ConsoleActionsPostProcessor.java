// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.actions;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;

public abstract class ConsoleActionsPostProcessor {
  public AnAction[] postProcess(ConsoleView console, AnAction[] actions) { return actions; }
}
