/*
 * True for null or a zero-length string; a string of spaces counts as non-empty.
 */
package com.jetbrains.upsource.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class StringUtil {
  @Contract("null -> true")
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }
}
