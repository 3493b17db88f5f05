// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.net.URL;

public class IconLoader {
  public static Icon getIcon(String path, Class<?> aClass) {
    URL url = aClass.getResource(path);
    return url == null ? new ImageIcon() : new ImageIcon(url);
  }
}
