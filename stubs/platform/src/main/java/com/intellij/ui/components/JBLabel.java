// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {}

  public JBLabel(String text) { super(text); }

  public JBLabel(Icon icon) { super(icon); }

  public JBLabel(Icon icon, int horizontalAlignment) { super(icon, horizontalAlignment); }

  public JBLabel(String text, Icon icon, int horizontalAlignment) { super(text, icon, horizontalAlignment); }
}
