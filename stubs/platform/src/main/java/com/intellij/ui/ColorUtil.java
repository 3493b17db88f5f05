// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;

public class ColorUtil {
  public static String toHex(Color c) { return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()); }
}
