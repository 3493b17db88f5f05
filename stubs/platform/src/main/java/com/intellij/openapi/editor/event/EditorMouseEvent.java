// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

public class EditorMouseEvent {
  private final Editor myEditor;
  private final MouseEvent myMouseEvent;
  private final EditorMouseEventArea myArea;

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, EditorMouseEventArea area) {
    myEditor = editor;
    myMouseEvent = mouseEvent;
    myArea = area;
  }

  public Editor getEditor() { return myEditor; }

  public MouseEvent getMouseEvent() { return myMouseEvent; }

  public EditorMouseEventArea getArea() { return myArea; }
}
