// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

public interface EditorCustomization {
  void customize(EditorEx editor);
}
