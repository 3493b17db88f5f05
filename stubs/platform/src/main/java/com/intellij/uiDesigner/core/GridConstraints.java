// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints {
  public static final int ANCHOR_CENTER = 0, ANCHOR_NORTH = 1, ANCHOR_SOUTH = 2, ANCHOR_EAST = 4, ANCHOR_WEST = 8,
    ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;
  public static final int FILL_NONE = 0, FILL_HORIZONTAL = 1, FILL_VERTICAL = 2, FILL_BOTH = 3;
  public static final int SIZEPOLICY_FIXED = 0, SIZEPOLICY_CAN_SHRINK = 1, SIZEPOLICY_CAN_GROW = 2, SIZEPOLICY_WANT_GROW = 4;
  public int row, column, rowSpan = 1, colSpan = 1, anchor, fill, hSizePolicy = SIZEPOLICY_CAN_SHRINK | SIZEPOLICY_CAN_GROW,
    vSizePolicy = SIZEPOLICY_CAN_SHRINK | SIZEPOLICY_CAN_GROW, indent;

  public GridConstraints() {}

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, 0);
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, indent, false);
  }

  /**
   * useParentLayout and the three sizes are ignored here; the IntelliJ Platform's GridConstraints
   * stores them for its layout manager.
   */
  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent, boolean useParentLayout) {
    this.row = row;
    this.column = column;
    this.rowSpan = rowSpan;
    this.colSpan = colSpan;
    this.anchor = anchor;
    this.fill = fill;
    this.hSizePolicy = hSizePolicy;
    this.vSizePolicy = vSizePolicy;
    this.indent = indent;
  }

  java.awt.GridBagConstraints toGridBag() {
    java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
    c.gridx = column;
    c.gridy = row;
    c.gridwidth = colSpan;
    c.gridheight = rowSpan;
    c.weightx = (hSizePolicy & SIZEPOLICY_WANT_GROW) != 0 ? 1 : (hSizePolicy & SIZEPOLICY_CAN_GROW) != 0 ? 0.1 : 0;
    c.weighty = (vSizePolicy & SIZEPOLICY_WANT_GROW) != 0 ? 1 : (vSizePolicy & SIZEPOLICY_CAN_GROW) != 0 ? 0.1 : 0;
    c.fill = new int[]{c.NONE, c.HORIZONTAL, c.VERTICAL, c.BOTH}[fill];
    boolean n = (anchor & ANCHOR_NORTH) != 0, s = (anchor & ANCHOR_SOUTH) != 0, e = (anchor & ANCHOR_EAST) != 0, w = (anchor & ANCHOR_WEST) != 0;
    c.anchor = n ? (w ? c.NORTHWEST : e ? c.NORTHEAST : c.NORTH) : s ? (w ? c.SOUTHWEST : e ? c.SOUTHEAST : c.SOUTH) : w ? c.WEST : e ? c.EAST : c.CENTER;
    c.insets.left = indent * 10;
    return c;
  }
}
