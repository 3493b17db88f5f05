// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

public class TextAttributesKey {
  final String myName;
  final TextAttributesKey myFallback;

  private TextAttributesKey(String name, TextAttributesKey fallback) {
    myName = name;
    myFallback = fallback;
  }

  /**
   * Each call makes a new key; the platform hands back one shared key per name.
   */
  public static TextAttributesKey createTextAttributesKey(String name) { return new TextAttributesKey(name, null); }

  public static TextAttributesKey createTextAttributesKey(String name, TextAttributesKey fallback) {
    return new TextAttributesKey(name, fallback);
  }

  @Override
  public String toString() { return myName; }
}
