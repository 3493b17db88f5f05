// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RunContentDescriptor {
  private final JComponent myComponent;
  private final String myDisplayName;

  public RunContentDescriptor(ConsoleView console, Object processHandler, JComponent component, String displayName, Icon icon) {
    myComponent = component;
    // Console, process handler and icon are dropped here; the IDE's descriptor keeps them.
    myDisplayName = displayName;
  }

  public JComponent getComponent() { return myComponent; }

  public String getDisplayName() { return myDisplayName; }

  public boolean isContentReuseProhibited() { return false; }
}
