// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util;

import java.util.Arrays;

public class BuildNumber implements Comparable<BuildNumber> {
  private final int[] myComponents;
  private final boolean mySnapshot;

  private BuildNumber(int[] components, boolean snapshot) {
    myComponents = components;
    mySnapshot = snapshot;
  }

  /**
   * A product-code prefix, which the platform parser strips, makes parseInt throw
   * NumberFormatException here.
   */
  public static BuildNumber fromString(String version) {
    String[] parts = version.trim().split("\\.");
    int[] components = new int[parts.length];
    boolean snapshot = false;
    for (int i = 0; i < parts.length; i++) {
      boolean wildcard = parts[i].equals("*") || parts[i].equals("SNAPSHOT");
      snapshot |= parts[i].equals("SNAPSHOT");
      components[i] = wildcard ? Integer.MAX_VALUE : Integer.parseInt(parts[i]);
    }
    return new BuildNumber(components, snapshot);
  }

  public boolean isSnapshot() { return mySnapshot; }

  @Override
  public int compareTo(BuildNumber o) { return Arrays.compare(myComponents, o.myComponents); }
}
