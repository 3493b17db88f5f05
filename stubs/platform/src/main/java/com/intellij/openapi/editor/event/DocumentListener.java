// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

public interface DocumentListener {
  default void documentChanged(DocumentEvent e) { }
}
