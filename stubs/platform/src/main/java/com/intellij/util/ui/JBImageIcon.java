// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Image;
import javax.swing.ImageIcon;

public class JBImageIcon extends ImageIcon {
  public JBImageIcon(Image image) { super(image); }
}
