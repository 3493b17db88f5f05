// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

public interface EditorMouseMotionListener {
  default void mouseMoved(EditorMouseEvent e) { }

  default void mouseDragged(EditorMouseEvent e) { }
}
