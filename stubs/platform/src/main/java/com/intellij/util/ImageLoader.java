// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import java.awt.Component;

public class ImageLoader {
  public static final Component ourComponent = new Component() { };
}
