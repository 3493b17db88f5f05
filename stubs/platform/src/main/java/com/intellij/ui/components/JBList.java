// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList extends JList<Object> {
  @SuppressWarnings("unchecked")
  public JBList(ListModel model) { super(model); }
}
