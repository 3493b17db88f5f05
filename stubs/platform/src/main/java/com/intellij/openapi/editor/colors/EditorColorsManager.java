// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
  private static final EditorColorsManager ourInstance = new EditorColorsManager();
  private final EditorColorsScheme myScheme = new EditorColorsScheme();

  public static EditorColorsManager getInstance() { return ourInstance; }

  public EditorColorsScheme getGlobalScheme() { return myScheme; }
}
