// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui.tree;

import javax.swing.JTree;

public class TreeUtil {
  public static void expandAll(JTree tree) {
    for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
  }
}
