// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public class DocumentEvent {
  private final Document myDocument;
  private final int myOffset;
  private final int myOldLength;
  private final int myNewLength;

  /**
   * Concrete and with lengths only; the platform class is abstract and also gives the old and new
   * text.
   */
  public DocumentEvent(Document document, int offset, int oldLength, int newLength) {
    myDocument = document;
    myOffset = offset;
    myOldLength = oldLength;
    myNewLength = newLength;
  }

  public Document getDocument() { return myDocument; }

  public int getOffset() { return myOffset; }

  public int getOldLength() { return myOldLength; }

  public int getNewLength() { return myNewLength; }
}
