// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

public class ImageUtil {
  public static Image filter(Image image, ImageFilter filter) {
    return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
  }
}
