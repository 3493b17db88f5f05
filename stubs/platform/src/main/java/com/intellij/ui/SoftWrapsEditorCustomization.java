// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

public enum SoftWrapsEditorCustomization implements EditorCustomization {
  ENABLED;

  /**
   * Empty here; the real one turns on soft wraps.
   */
  @Override
  public void customize(EditorEx editor) {}
}
