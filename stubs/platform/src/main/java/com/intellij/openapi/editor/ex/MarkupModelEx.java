// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.util.Processor;

public interface MarkupModelEx extends MarkupModel {
  @Override
  RangeHighlighterEx addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
                                         HighlighterTargetArea targetArea);

  boolean processRangeHighlightersOverlappingWith(int start, int end, Processor<? super RangeHighlighterEx> processor);
}
