// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Color;
import javax.swing.UIManager;

public class ButtonlessScrollBarUI {
  public static Color getTrackBackgroundDefault() { return UIManager.getColor("ScrollBar.track"); }
}
