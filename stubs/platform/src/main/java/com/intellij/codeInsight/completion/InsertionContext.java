// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

/**
 * Holds only the editor and the completion character, unlike the platform's context, which also
 * gives the file and offsets.
 */
public class InsertionContext {
  private final Editor myEditor;
  private final char myCompletionChar;

  public InsertionContext(Editor editor, char completionChar) {
    myEditor = editor;
    myCompletionChar = completionChar;
  }

  public Editor getEditor() { return myEditor; }

  public Document getDocument() { return myEditor.getDocument(); }

  public char getCompletionChar() { return myCompletionChar; }
}
