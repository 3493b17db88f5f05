// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

import com.intellij.ui.EditorCustomization;

public class SpellCheckingEditorCustomizationProvider {
  private static final SpellCheckingEditorCustomizationProvider ourInstance = new SpellCheckingEditorCustomizationProvider();

  public static SpellCheckingEditorCustomizationProvider getInstance() { return ourInstance; }

  public EditorCustomization getEnabledCustomization() { return null; }

  public EditorCustomization getDisabledCustomization() { return null; }
}
