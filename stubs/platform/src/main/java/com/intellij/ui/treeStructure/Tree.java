// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class Tree extends JTree {
  public Tree() { super(new DefaultMutableTreeNode()); }
}
