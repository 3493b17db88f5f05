// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {
  public JBCheckBox() {}

  public JBCheckBox(String text) { super(text); }
}
