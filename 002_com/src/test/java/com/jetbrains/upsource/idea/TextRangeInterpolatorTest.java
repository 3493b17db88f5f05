/*
 * Each case turns a range and a list of changes into text: the range given back by
 * TextRangeInterpolator.interpolateByDiffFragments, followed by " overlaps" when the out flag was
 * set. Each DiffFragment gives the old start and end, then the new start and end. A change wholly
 * before the range therefore shifts the range by the change's net size difference, and a change
 * touching the range sets the flag.
 */
package com.jetbrains.upsource.idea;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rule that moves a discussion's range from the text it was made on to the text now shown, through the changes between them. */
class TextRangeInterpolatorTest {
  private static String move(int start, int end, DiffFragment... fragments) {
    // The interpolator writes its overlap answer into this Ref as an out parameter, and move reads
    // it after the call.
    Ref<Boolean> overlap = Ref.create();
    TextRange range = TextRangeInterpolator.interpolateByDiffFragments(new TextRange(start, end), List.of(fragments), overlap);
    return range + (overlap.get() ? " overlaps" : "");
  }

  @Test
  void rangeMovesWithTheChanges() {
    assertEquals("(10,14)", move(10, 14));
    // Old 2..5 becomes new 2..3, so 2 characters go before offset 10 and 10..14 moves to 8..12.
    assertEquals("(8,12)", move(10, 14, new DiffFragment(2, 5, 2, 3)), "a change before shifts it");
    assertEquals("(10,14)", move(10, 14, new DiffFragment(20, 25, 20, 21)), "a change after leaves it");
    assertEquals("(8,12)", move(10, 14, new DiffFragment(2, 5, 2, 3), new DiffFragment(20, 25, 20, 21)), "one before, one after");
  }

  @Test
  void changesTouchingTheRangeOverlapIt() {
    // Old 11..12 becomes new 11..14, so 2 characters are added inside the range. The start stays
    // at 10 and the end moves from 14 to 16.
    assertEquals("(10,16) overlaps", move(10, 14, new DiffFragment(11, 12, 11, 14)), "a change inside resizes it");
    // The change starts at 12, inside the range, so only 10..12 survives unchanged and the range
    // ends there.
    assertEquals("(10,12) overlaps", move(10, 14, new DiffFragment(12, 20, 12, 13)), "a change at its end cuts it");
    // Old 8..20 covers all of 10..14, so the range collapses to the new fragment's start, 8, with
    // no length.
    assertEquals("(8,8) overlaps", move(10, 14, new DiffFragment(8, 20, 8, 9)), "a change around it empties it");
    // Old 8..11 is deleted (new 8..8). The 3 characters 11..14 remain and now start at 8, giving
    // 8..11.
    assertEquals("(8,11) overlaps", move(10, 14, new DiffFragment(8, 11, 8, 8)), "a change at its start cuts and shifts it");
    DiffFragment before = new DiffFragment(2, 5, 2, 3);
    // The earlier change shifts everything by -2. The covering change ends up at new offset 6,
    // which is where the emptied range is placed.
    assertEquals("(6,6) overlaps", move(10, 14, before, new DiffFragment(8, 20, 6, 7)), "emptied where the change is in the new text");
    // The part of the range after the change, old 11..14, has 3 characters. It starts at the
    // change's new end, 6, giving 6..9.
    assertEquals("(6,9) overlaps", move(10, 14, before, new DiffFragment(8, 11, 6, 6)), "cut after the change in the new text");
  }
}
