// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.markup;

public interface MarkupModel {
  RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
                                       HighlighterTargetArea targetArea);

  RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes);

  void removeHighlighter(RangeHighlighter highlighter);
}
