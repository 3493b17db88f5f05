// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.hint;

import java.awt.Color;

public class HintUtil {
  public static Color getInformationColor() { return new Color(0xF7F7F7); }
}
