/*
 * Builds a UnifiedDiffViewer whose line mapping comes from two tables, takes the left and right
 * converters from getRangeConvertersForDiff, and maps offsets in VIEW to each side's text and
 * back. Only the two line-transfer methods carry data; the other overrides return null or do
 * nothing.
 */
package com.jetbrains.upsource.idea.discussions.diff;

import com.intellij.diff.impl.DiffWindow;
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rule that maps a range between the unified view of a diff and each side's text: line by line, keeping the columns. */
class RangeConverterImplTest {
  /** "a b c" changed to "a B c", shown as the lines a, b (left only), B (right only), c. */
  private static final Document VIEW = new DocumentImpl("a\nb\nB\nc\n", false);
  private static final int[][] FROM_VIEW = {{0, 1, -1, 2}, {0, -1, 1, 2}}, TO_VIEW = {{0, 1, 3}, {0, 2, 3}};
  private static final Pair<RangeConverter, RangeConverter> CONVERTERS = RangeConverterImpl.getRangeConvertersForDiff(new UnifiedDiffViewer() {
    @Override
    public int transferLineFromOnesideStrict(Side side, int line) { return line < 4 ? FROM_VIEW[side.ordinal()][line] : -1; }

    @Override
    public int transferLineToOnesideStrict(Side side, int line) { return line < 3 ? TO_VIEW[side.ordinal()][line] : -1; }

    @Override
    public EditorEx getEditor() { return null; }

    @Override
    public void scheduleRediff() {}

    @Override
    public JComponent getComponent() { return null; }

    @Override
    public void dispose() {}
  }, DiffWindow.request("Main.java", "a\nb\nc\n", "a\nB\nc\n"));

  private static TextRange real(Side side, int start, int end) {
    // side.select takes the first converter for LEFT and the second for RIGHT.
    return side.select(CONVERTERS.first, CONVERTERS.second).getRealRange(new TextRange(start, end), VIEW);
  }

  @Test
  void linesOnBothSidesMapByColumn() {
    assertEquals(new TextRange(0, 1), real(Side.LEFT, 0, 1));
    assertEquals(new TextRange(0, 1), real(Side.RIGHT, 0, 1));
    assertEquals(new TextRange(4, 5), real(Side.LEFT, 6, 7), "the last line, after a removed and an added one");
    assertEquals(new TextRange(4, 5), real(Side.RIGHT, 6, 7));
    assertEquals(new TextRange(6, 7), CONVERTERS.second.getViewRange(new TextRange(4, 5), VIEW), "and back");
    assertEquals(new TextRange(2, 3), real(Side.LEFT, 2, 3), "a removed line is in the left text");
    assertEquals(new TextRange(2, 3), real(Side.RIGHT, 4, 5), "an added line is in the right text");
  }

  /** Null: the action then puts the discussion on the other side, or offers none. */
  @Test
  void rangesWithoutCounterpartDoNotMap() {
    assertNull(real(Side.RIGHT, 2, 3), "a removed line");
    assertNull(real(Side.LEFT, 4, 5), "an added line");
    assertNull(real(Side.RIGHT, 0, 3), "ending on a removed line");
    // The end, 20, lies past the 8-character view.
    assertNull(real(Side.LEFT, 6, 20), "outside the view");
    // Offset 9 lies past the left text's 6 characters.
    assertNull(CONVERTERS.first.getViewRange(new TextRange(4, 9), VIEW), "outside the side's text");
  }
}
