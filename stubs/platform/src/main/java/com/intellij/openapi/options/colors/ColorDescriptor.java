// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.options.colors;

public class ColorDescriptor {
  public static final ColorDescriptor[] EMPTY_ARRAY = new ColorDescriptor[0];
}
