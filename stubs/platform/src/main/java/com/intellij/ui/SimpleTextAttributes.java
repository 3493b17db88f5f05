// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;

public class SimpleTextAttributes {
  /**
   * STYLE_UNDERLINE is 4 here, but in the real class 4 is the strikeout bit and underline is 16.
   */
  public static final int STYLE_PLAIN = 0, STYLE_BOLD = 1, STYLE_ITALIC = 2, STYLE_UNDERLINE = 4;
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  private final Color myBgColor, myFgColor, myWaveColor;
  private final int myStyle;

  public SimpleTextAttributes(int style, Color fgColor) { this(null, fgColor, null, style); }

  public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
    myBgColor = bgColor;
    myFgColor = fgColor;
    myWaveColor = waveColor;
    myStyle = style;
  }

  public Color getBgColor() { return myBgColor; }

  public Color getFgColor() { return myFgColor; }

  public Color getWaveColor() { return myWaveColor; }

  public int getStyle() { return myStyle; }
}
