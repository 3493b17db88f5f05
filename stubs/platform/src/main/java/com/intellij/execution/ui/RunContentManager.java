// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;

import javax.swing.JFrame;
import java.awt.GraphicsEnvironment;

public class RunContentManager {
  public void showRunContent(Executor executor, RunContentDescriptor descriptor) {
    System.out.println("Run content: " + descriptor.getDisplayName());
    // Opens its own frame here; the IDE adds a tab to the Run tool window.
    if (GraphicsEnvironment.isHeadless()) return;
    JFrame frame = new JFrame(descriptor.getDisplayName());
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.add(descriptor.getComponent());
    frame.setSize(900, 360);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }
}
