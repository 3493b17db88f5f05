// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.text;

import java.math.BigInteger;

/** Compares versions part by part, numbers by value and other parts as text. */
public class VersionComparatorUtil {
  /**
   * Words such as beta or rc compare as plain text here, while the platform ranks known words like
   * these before a release.
   */
  public static int compare(String v1, String v2) {
    String[] a = v1.split("[.\\-_ ]"), b = v2.split("[.\\-_ ]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
      int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
      if (c != 0) return c;
    }
    return 0;
  }
}
