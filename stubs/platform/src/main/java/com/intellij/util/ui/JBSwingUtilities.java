// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public class JBSwingUtilities {
  public static boolean isRightMouseButton(MouseEvent e) { return SwingUtilities.isRightMouseButton(e); }
}
