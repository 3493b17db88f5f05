// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.util.Processor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are plain Runnables, run with no argument after each add, removal or gutter icon
 * change; the platform's model calls MarkupModelListener methods that receive the highlighter.
 */
public class MarkupModelImpl implements MarkupModelEx {
  final Document myDocument;
  final List<RangeHighlighterImpl> myHighlighters = new CopyOnWriteArrayList<>();
  final List<Runnable> myListeners = new CopyOnWriteArrayList<>();

  public MarkupModelImpl(Document document) { myDocument = document; }

  @Override
  public RangeHighlighterEx addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
                                                HighlighterTargetArea targetArea) {
    RangeHighlighterImpl highlighter = new RangeHighlighterImpl(this, startOffset, endOffset, layer, attributes, targetArea);
    myHighlighters.add(highlighter);
    changed();
    return highlighter;
  }

  @Override
  public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes) {
    return addRangeHighlighter(myDocument.getLineStartOffset(line), myDocument.getLineEndOffset(line), layer, attributes,
                               HighlighterTargetArea.LINES_IN_RANGE);
  }

  void changed() { for (Runnable listener : myListeners) listener.run(); }

  @Override
  public void removeHighlighter(RangeHighlighter highlighter) { highlighter.dispose(); }

  @Override
  public boolean processRangeHighlightersOverlappingWith(int start, int end, Processor<? super RangeHighlighterEx> processor) {
    for (RangeHighlighterImpl h : myHighlighters) {
      if (h.getStartOffset() <= end && start <= h.getEndOffset() && !processor.process(h)) return false;
    }
    return true;
  }
}
