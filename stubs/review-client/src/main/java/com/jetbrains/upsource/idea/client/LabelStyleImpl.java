// Stand-in client library of the review server: a label's style, one of the colors of LabelsClientImpl by its id, for text and border.
package com.jetbrains.upsource.idea.client;

import java.awt.Color;

public class LabelStyleImpl extends LabelStyle {
  String color;

  @Override
  public Color getBackground() { return null; }

  @Override
  public Color getBorderColor() { return getForeground(); }

  @Override
  public Color getForeground() { return LabelsClientImpl.COLORS.getOrDefault(color, Color.GRAY); }
}
