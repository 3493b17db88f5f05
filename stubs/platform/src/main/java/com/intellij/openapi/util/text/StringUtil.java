// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtil {
  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

  public static String notNullize(String s) { return s == null ? "" : s; }

  public static String capitalize(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String join(String[] strings, String separator) { return join(Arrays.asList(strings), separator); }

  public static String join(Collection<? extends String> strings, String separator) { return String.join(separator, strings); }

  public static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  public static String[] splitByLines(String s) {
    List<String> lines = new ArrayList<>();
    for (String line : s.split("\\r\\n|\\r|\\n")) {
      if (!line.isEmpty()) lines.add(line);
    }
    return lines.toArray(new String[0]);
  }

  public static int offsetToLineNumber(CharSequence text, int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  public static int lineColToOffset(CharSequence text, int line, int col) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      while (offset < text.length() && text.charAt(offset) != '\n') offset++;
      if (offset >= text.length()) return -1;
      offset++;
    }
    return offset + col;
  }

  public static int commonSuffixLength(CharSequence s1, CharSequence s2) {
    int n = 0;
    while (n < s1.length() && n < s2.length() && s1.charAt(s1.length() - n - 1) == s2.charAt(s2.length() - n - 1)) n++;
    return n;
  }

  public static String commonSuffix(String s1, String s2) { return s1.substring(s1.length() - commonSuffixLength(s1, s2)); }

  public static String trimStart(String s, String prefix) { return s.startsWith(prefix) ? s.substring(prefix.length()) : s; }

  public static String substringBefore(String text, String subString) {
    int i = text.indexOf(subString);
    return i < 0 ? null : text.substring(0, i);
  }

  public static String substringAfter(String text, String subString) {
    int i = text.indexOf(subString);
    return i < 0 ? null : text.substring(i + subString.length());
  }
}
