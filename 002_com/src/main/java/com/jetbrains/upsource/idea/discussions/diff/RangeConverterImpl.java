/*
 * Converts ranges between a unified diff viewer's single combined document and one of its two
 * revision documents. A public factory builds a pair of converters, one for each side of a
 * two-document diff request. Each conversion maps the start and end lines through the viewer's
 * strict line transfer for the converter's side. The column offsets within those lines are then
 * carried over unchanged, and any result that falls outside the documents is discarded as null.
 */
package com.jetbrains.upsource.idea.discussions.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RangeConverterImpl implements RangeConverter {

  @NotNull
  private final UnifiedDiffViewer myDiffViewer;

  @NotNull
  private final Document myActualDocument;

  /**
   * Selects which revision the viewer's line transfer maps to and from: LEFT for the before
   * document, RIGHT for the after document.
   */
  private final Side mySide;

  /**
   * Private so that instances come only from getRangeConvertersForDiff, which pairs each revision
   * document with its matching side.
   */
  private RangeConverterImpl(@NotNull UnifiedDiffViewer diffViewer, @NotNull Document actualDocument, boolean rightSide) {
    myActualDocument = actualDocument;
    myDiffViewer = diffViewer;
    mySide = rightSide ? Side.RIGHT : Side.LEFT;
  }

  @Override
  public TextRange getRealRange(@NotNull TextRange viewRange, @NotNull Document document) {
    // The given document is the viewer's combined document, and lines map from it into the
    // revision document held here.
    return convertRange(viewRange, document, myActualDocument, this::getRealLine);
  }

  @Override
  public TextRange getViewRange(@NotNull TextRange realRange, @NotNull Document document) {
    // The direction is reversed here: from the revision document into the viewer's document, using
    // the inverse line mapping.
    return convertRange(realRange, myActualDocument, document, this::getViewLine);
  }

  /**
   *  Converts range from source document to range in target document using offsets.
   *  Ranges could be calculated incorrectly (but not fail!) e.g. if single line changes form start to end position in whole document.
   * @param sourceRange source range
   * @param sourceDocument document with source range
   * @param targetDocument document with target range
   * @param lineConverter converter from line number in source document to line number in target document
   *                      implementation should correctly handle non-existing lines
   * @return target range
   */
  @Nullable
  private static TextRange convertRange(@NotNull TextRange sourceRange,
                                        @NotNull Document sourceDocument,
                                        @NotNull Document targetDocument,
                                        @NotNull LineConverter lineConverter) {
    // A range ending exactly at the text length is accepted here, since contains includes the
    // upper bound.
    if (!new TextRange(0, sourceDocument.getTextLength()).contains(sourceRange)) {
      return null;
    }
    int sourceStartLine = sourceDocument.getLineNumber(sourceRange.getStartOffset());
    int sourceEndLine = sourceDocument.getLineNumber(sourceRange.getEndOffset());
    // Only the two end lines are converted, so lines in between are assumed to map contiguously.
    int targetStartLine = lineConverter.convertLine(sourceStartLine);
    int targetEndLine = lineConverter.convertLine(sourceEndLine);
    // Any negative converted line is rejected: a negative start fails the first test, and a
    // negative end with a non-negative start fails the ordering test.
    if (targetStartLine < 0 || targetStartLine > targetEndLine || targetEndLine >= targetDocument.getLineCount()) {
      return null;
    }
    // Example: a source range 12..20 whose lines start at 10 and 18 gives columns 2 and 2. If the
    // target lines start at 40 and 55, the result is 42..57.
    int sourceStartOffsetInLine = sourceRange.getStartOffset() - sourceDocument.getLineStartOffset(sourceStartLine);
    int sourceEndOffsetInLine = sourceRange.getEndOffset() - sourceDocument.getLineStartOffset(sourceEndLine);
    int targetStartLineOffset = targetDocument.getLineStartOffset(targetStartLine) + sourceStartOffsetInLine;
    int targetEndLineOffset = targetDocument.getLineStartOffset(targetEndLine) + sourceEndOffsetInLine;
    // Columns are not clamped to the target line's length, so this check is the only bound. The
    // range must stay ordered and end before the target text length, or the result is null.
    if (targetStartLineOffset < 0 || targetStartLineOffset > targetEndLineOffset || targetEndLineOffset >= targetDocument.getTextLength()) {
      return null;
    }
    return new TextRange(targetStartLineOffset, targetEndLineOffset);
  }

  private int getRealLine(int viewLine) {
    return myDiffViewer.transferLineFromOnesideStrict(mySide, viewLine);
  }

  private int getViewLine(int realLine) {
    return myDiffViewer.transferLineToOnesideStrict(mySide, realLine);
  }

  @Override
  @NotNull
  public Document getActualDocument() {
    return myActualDocument;
  }

  @NotNull
  public static Pair<RangeConverter, RangeConverter> getRangeConvertersForDiff(@NotNull UnifiedDiffViewer diffViewer,
                                                                               @NotNull DiffRequest diffRequest) {
    // Either element of the returned pair stays null unless the request holds exactly two contents
    // and that content is document-backed.
    RangeConverter beforeRevRangeConverted = null;
    RangeConverter afterRevRangeConverter = null;
    if (diffRequest instanceof ContentDiffRequest) {
      List<DiffContent> contents = ((ContentDiffRequest) diffRequest).getContents();
      if (contents.size() == 2) {
        DiffContent diffContent1 = contents.get(0);
        if (diffContent1 instanceof DocumentContent) {
          Document document = ((DocumentContent)diffContent1).getDocument();
          // The first content is the before revision and maps through the LEFT side.
          beforeRevRangeConverted = new RangeConverterImpl(diffViewer, document, false);
        }
        DiffContent diffContent2 = contents.get(1);
        if (diffContent2 instanceof DocumentContent) {
          Document document = ((DocumentContent)diffContent2).getDocument();
          // The second content is the after revision and maps through the RIGHT side.
          afterRevRangeConverter = new RangeConverterImpl(diffViewer, document, true);
        }
      }
    }
    return Pair.create(beforeRevRangeConverted, afterRevRangeConverter);
  }

  /**
   * Lets convertRange take getRealLine or getViewLine as a method reference, so one routine serves
   * both directions.
   */
  @FunctionalInterface
  private interface LineConverter {
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public int convertLine(int line);
  }
}
