// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.util.Range;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.ArrayList;
import java.util.List;

public class ComparisonManagerImpl {
  private static final ComparisonManagerImpl ourInstance = new ComparisonManagerImpl();

  public static ComparisonManagerImpl getInstanceImpl() { return ourInstance; }

  public List<LineFragment> compareLinesInner(Range range, CharSequence text1, CharSequence text2,
                                              LineOffsets lineOffsets1, LineOffsets lineOffsets2, ComparisonPolicy policy,
                                              boolean innerFragments, ProgressIndicator indicator) {
    List<LineFragment> result = new ArrayList<>();
    // Policy and indicator go unused in this stub, while the IDE's line comparison honours the
    // whitespace policy and can be cancelled through the indicator.
    for (int[] c : DiffAlgorithm.compare(lines(text1, lineOffsets1, range.start1, range.end1),
                                         lines(text2, lineOffsets2, range.start2, range.end2))) {
      int s1 = range.start1 + c[0], e1 = range.start1 + c[1], s2 = range.start2 + c[2], e2 = range.start2 + c[3];
      int start1 = offset(text1, lineOffsets1, s1), end1 = e1 > s1 ? lineOffsets1.getLineEnd(e1 - 1) : start1;
      int start2 = offset(text2, lineOffsets2, s2), end2 = e2 > s2 ? lineOffsets2.getLineEnd(e2 - 1) : start2;
      List<DiffFragment> inner = innerFragments && e1 > s1 && e2 > s2
                                 ? DiffAlgorithm.byWord(text1.subSequence(start1, end1), text2.subSequence(start2, end2)) : null;
      result.add(new LineFragment(s1, e1, s2, e2, start1, end1, start2, end2, inner));
    }
    return result;
  }

  private static List<String> lines(CharSequence text, LineOffsets offsets, int from, int to) {
    List<String> lines = new ArrayList<>();
    for (int i = from; i < to; i++) lines.add(text.subSequence(offsets.getLineStart(i), offsets.getLineEnd(i)).toString());
    return lines;
  }

  private static int offset(CharSequence text, LineOffsets offsets, int line) {
    return line < offsets.getLineCount() ? offsets.getLineStart(line) : text.length();
  }
}
