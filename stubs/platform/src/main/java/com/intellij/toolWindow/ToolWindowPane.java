// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.toolWindow;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class ToolWindowPane extends JLayeredPane {
  public JComponent getLayeredPane() { return this; }
}
