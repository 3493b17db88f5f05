// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  public static final int TOP = 0;
  private final int myHGap, myVGap;
  private final boolean myFillH, myFillV;

  /**
   * The alignment argument is ignored, so children always start at the top; the platform class
   * also offers middle and bottom alignment.
   */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
    myHGap = hGap;
    myVGap = vGap;
    myFillH = fillHorizontally;
    myFillV = fillVertically;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {}

  @Override
  public void removeLayoutComponent(Component comp) {}

  @Override
  public Dimension preferredLayoutSize(Container parent) { return size(parent, false); }

  @Override
  public Dimension minimumLayoutSize(Container parent) { return size(parent, true); }

  private Dimension size(Container parent, boolean min) {
    int w = 0, h = 0, n = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = min ? c.getMinimumSize() : c.getPreferredSize();
      w = Math.max(w, d.width);
      h += d.height + (n++ > 0 ? myVGap : 0);
    }
    Insets in = parent.getInsets();
    return new Dimension(w + 2 * myHGap + in.left + in.right, h + 2 * myVGap + in.top + in.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int width = parent.getWidth() - in.left - in.right - 2 * myHGap;
    int y = in.top + myVGap, extra = parent.getHeight() - in.bottom - myVGap - y - (preferredLayoutSize(parent).height - in.top - in.bottom - 2 * myVGap);
    int visible = 0;
    for (Component c : parent.getComponents()) if (c.isVisible()) visible++;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      int h = d.height + (myFillV && extra > 0 ? extra / visible : 0);
      c.setBounds(in.left + myHGap, y, myFillH ? width : Math.min(d.width, width), h);
      y += h + myVGap;
    }
  }
}
