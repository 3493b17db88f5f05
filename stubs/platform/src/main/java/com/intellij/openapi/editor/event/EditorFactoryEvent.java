// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class EditorFactoryEvent {
  private final Editor myEditor;

  public EditorFactoryEvent(Editor editor) { myEditor = editor; }

  public Editor getEditor() { return myEditor; }
}
