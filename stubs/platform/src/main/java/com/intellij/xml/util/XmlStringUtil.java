// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.xml.util;

public class XmlStringUtil {
  public static String escapeString(String str, boolean escapeSpaces) {
    if (str == null) return null;
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : str.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case ' ': sb.append(escapeSpaces ? "&nbsp;" : " "); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String wrapInHtml(CharSequence text) { return "<html>" + text + "</html>"; }
}
