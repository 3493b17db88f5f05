// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.util;

import java.util.List;

public enum Side {
  LEFT, RIGHT;

  public <T> T select(T left, T right) { return this == LEFT ? left : right; }

  public <T> T select(List<T> list) { return list.get(ordinal()); }
}
