// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridLayoutManager extends GridBagLayout {
  private final Insets myMargin;
  private final int myHGap, myVGap;

  public GridLayoutManager(int rowCount, int columnCount) { this(rowCount, columnCount, new Insets(0, 0, 0, 0), -1, -1); }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    myMargin = margin;
    myHGap = hGap < 0 ? 5 : hGap;
    myVGap = vGap < 0 ? 5 : vGap;
  }

  /**
   * Row and column counts and the same-size flags are ignored here, where the IntelliJ Platform's
   * manager sizes its grid by them.
   */
  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap, boolean sameSizeHorizontally,
                           boolean sameSizeVertically) {
    this(rowCount, columnCount, margin, hGap, vGap);
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    java.awt.GridBagConstraints c = constraints instanceof GridConstraints gc ? gc.toGridBag() : new java.awt.GridBagConstraints();
    c.insets.top += c.gridy == 0 ? myMargin.top : myVGap;
    c.insets.left += c.gridx == 0 ? myMargin.left : myHGap;
    super.addLayoutComponent(comp, c);
  }
}
