// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;

public class RangeMarkerImpl implements RangeMarker, DocumentListener {
  private final Disposable myDisposable = Disposer.newDisposable();
  private volatile int myStart;
  private volatile int myEnd;
  private volatile boolean myValid = true;

  public RangeMarkerImpl(Document document, int start, int end) {
    myStart = start;
    myEnd = end;
    document.addDocumentListener(this, myDisposable);
  }

  @Override
  public int getStartOffset() { return myStart; }

  @Override
  public int getEndOffset() { return myEnd; }

  @Override
  public boolean isValid() { return myValid; }

  @Override
  public void dispose() {
    myValid = false;
    Disposer.dispose(myDisposable);
  }

  @Override
  public void documentChanged(DocumentEvent e) {
    int offset = e.getOffset(), oldEnd = offset + e.getOldLength(), delta = e.getNewLength() - e.getOldLength();
    // A change that encloses the whole range moves the marker onto the new text here and keeps it
    // valid, where the platform invalidates such a marker.
    int end = myEnd <= offset ? myEnd : myEnd >= oldEnd ? myEnd + delta : offset + e.getNewLength();
    int start = myStart < offset || myStart == offset && e.getOldLength() > 0 ? myStart
              : myStart >= oldEnd ? myStart + delta : offset;
    myStart = Math.min(start, end);
    myEnd = end;
  }
}
