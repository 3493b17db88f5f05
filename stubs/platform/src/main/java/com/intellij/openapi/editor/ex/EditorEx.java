// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

import javax.swing.JScrollPane;
import javax.swing.border.Border;

public interface EditorEx extends Editor {
  int getExpectedCaretOffset();

  EditorGutterComponentEx getGutterComponentEx();

  JScrollPane getScrollPane();

  void setBorder(Border border);
}
