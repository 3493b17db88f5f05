// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import java.awt.Component;
import java.awt.Image;

public class RetinaImage {
  /**
   * The observer is ignored.
   */
  public static Image createFrom(Image image, int scale, Component observer) { return new JBHiDPIScaledImage(image, scale); }
}
