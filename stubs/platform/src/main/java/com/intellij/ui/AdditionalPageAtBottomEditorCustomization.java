// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

public enum AdditionalPageAtBottomEditorCustomization implements EditorCustomization {
  DISABLED;

  /**
   * Does nothing here; the platform turns the editor's extra page at the bottom off.
   */
  @Override
  public void customize(EditorEx editor) {}
}
