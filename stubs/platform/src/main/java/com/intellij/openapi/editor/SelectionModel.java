// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  void setSelection(int startOffset, int endOffset);

  void removeSelection();
}
