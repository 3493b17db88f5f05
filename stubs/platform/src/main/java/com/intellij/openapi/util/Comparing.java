// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class Comparing {
  public static boolean equal(Object a, Object b) { return Objects.equals(a, b); }

  public static int compare(int a, int b) { return Integer.compare(a, b); }

  public static <T extends Comparable<? super T>> int compare(@org.jetbrains.annotations.Nullable T a, @org.jetbrains.annotations.Nullable T b) {
    return a == b ? 0 : a == null ? -1 : b == null ? 1 : a.compareTo(b);
  }

  public static int hashcode(Object o) { return Objects.hashCode(o); }

  public static <T> boolean haveEqualElements(Collection<? extends T> a, Collection<? extends T> b) {
    return a.size() == b.size() && new HashSet<T>(a).equals(new HashSet<T>(b));
  }
}
