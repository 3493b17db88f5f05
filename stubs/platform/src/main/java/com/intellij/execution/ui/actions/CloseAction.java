// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.ui.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import javax.swing.SwingUtilities;
import java.awt.Window;

public class CloseAction extends AnAction {
  private final RunContentDescriptor myDescriptor;

  public CloseAction(Executor executor, RunContentDescriptor descriptor, Project project) {
    super("Close");
    myDescriptor = descriptor;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    // Disposes the whole window here; the IDE's action removes the run tab.
    Window window = SwingUtilities.getWindowAncestor(myDescriptor.getComponent());
    if (window != null) window.dispose();
  }
}
