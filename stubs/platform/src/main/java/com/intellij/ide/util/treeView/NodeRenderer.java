// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.util.treeView;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The IDE's renderer extends ColoredTreeCellRenderer instead.
 */
public class NodeRenderer extends DefaultTreeCellRenderer {
}
