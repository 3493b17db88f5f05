// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util;

import java.util.Arrays;

public class ArrayUtil {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  @SafeVarargs
  public static <T> boolean contains(T o, T... objects) { return Arrays.asList(objects).contains(o); }
}
