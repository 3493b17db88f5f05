// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** An image drawn at scale times its logical size. */
public class JBHiDPIScaledImage extends BufferedImage {
  private final double myScale;

  public JBHiDPIScaledImage(Image image, double scale) {
    super(image.getWidth(null), image.getHeight(null), TYPE_INT_ARGB);
    getGraphics().drawImage(image, 0, 0, null);
    myScale = scale;
  }

  public double getScale() { return myScale; }
}
