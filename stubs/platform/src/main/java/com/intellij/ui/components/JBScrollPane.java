// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import java.awt.Component;
import javax.swing.JScrollPane;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane(Component view) { super(view); }
}
