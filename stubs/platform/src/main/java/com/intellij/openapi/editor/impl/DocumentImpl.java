// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.impl;

import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.tools.util.text.LineOffsetsUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl implements DocumentEx {
  private final StringBuilder myText;
  private final boolean myWritable;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private LineOffsets myLines;

  public DocumentImpl(CharSequence text, boolean writable) {
    myText = new StringBuilder(text);
    myWritable = writable;
  }

  @Override
  public synchronized String getText() { return myText.toString(); }

  @Override
  public CharSequence getCharsSequence() { return getText(); }

  @Override
  public synchronized int getTextLength() { return myText.length(); }

  private synchronized LineOffsets lines() {
    if (myLines == null) myLines = LineOffsetsUtil.create(myText);
    return myLines;
  }

  @Override
  public int getLineCount() { return getTextLength() == 0 ? 0 : lines().getLineCount(); }

  @Override
  public int getLineNumber(int offset) { return lines().getLineNumber(offset); }

  @Override
  public int getLineStartOffset(int line) { return lines().getLineStart(line); }

  @Override
  public int getLineEndOffset(int line) { return lines().getLineEnd(line); }

  @Override
  public void setText(String text) { replace(0, getTextLength(), text); }

  @Override
  public void insertString(int offset, CharSequence s) { replace(offset, offset, s); }

  /**
   * Needs no write action, where the platform document throws outside one.
   */
  public void replace(int start, int end, CharSequence s) {
    synchronized (this) {
      myText.replace(start, end, s.toString());
      myLines = null;
    }
    DocumentEvent event = new DocumentEvent(this, start, end - start, s.length());
    for (DocumentListener listener : myListeners) listener.documentChanged(event);
  }

  @Override
  public boolean isWritable() { return myWritable; }

  /**
   * Always false, whereas the platform document reports true while a bulk update runs.
   */
  @Override
  public boolean isInBulkUpdate() { return false; }

  @Override
  public RangeMarker createRangeMarker(TextRange range) {
    return new RangeMarkerImpl(this, range.getStartOffset(), range.getEndOffset());
  }

  @Override
  public void addDocumentListener(DocumentListener listener) { myListeners.add(listener); }

  @Override
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }
}
