// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.DiffFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Myers' diff over token lists; a script costing more than MAX_COST edits is reported as one changed block. */
final class DiffAlgorithm {
  private static final int MAX_COST = 2000;

  /** Changed blocks {start1, end1, start2, end2}, in token indices. */
  static List<int[]> compare(List<String> tokens1, List<String> tokens2) {
    Map<String, Integer> ids = new HashMap<>();
    int[] a = tokens1.stream().mapToInt(t -> ids.computeIfAbsent(t, k -> ids.size())).toArray();
    int[] b = tokens2.stream().mapToInt(t -> ids.computeIfAbsent(t, k -> ids.size())).toArray();
    int pre = 0, suf = 0;
    while (pre < a.length && pre < b.length && a[pre] == b[pre]) pre++;
    while (suf < a.length - pre && suf < b.length - pre && a[a.length - 1 - suf] == b[b.length - 1 - suf]) suf++;
    int n = a.length - pre - suf, m = b.length - pre - suf, c1 = 0, c2 = 0;
    List<int[]> result = new ArrayList<>();
    List<int[]> snakes = n == 0 || m == 0 ? Collections.emptyList() : snakes(a, b, pre, n, m);
    for (int[] s : snakes) {
      if (s[0] > c1 || s[1] > c2) result.add(new int[]{pre + c1, pre + s[0], pre + c2, pre + s[1]});
      c1 = s[0] + s[2];
      c2 = s[1] + s[2];
    }
    if (c1 < n || c2 < m) result.add(new int[]{pre + c1, pre + n, pre + c2, pre + m});
    return result;
  }

  /** Common runs {x, y, length} of a shortest edit script between a[off, off+n) and b[off, off+m). */
  private static List<int[]> snakes(int[] a, int[] b, int off, int n, int m) {
    int max = n + m;
    int[] v = new int[2 * max + 2];
    List<int[]> trace = new ArrayList<>();
    for (int d = 0; d <= Math.min(max, MAX_COST); d++) {
      for (int k = -d; k <= d; k += 2) {
        int x = k == -d || k != d && v[max + k - 1] < v[max + k + 1] ? v[max + k + 1] : v[max + k - 1] + 1;
        int y = x - k;
        while (x < n && y < m && a[off + x] == b[off + y]) {
          x++;
          y++;
        }
        v[max + k] = x;
        if (x >= n && y >= m) return backtrack(trace, d, n, m);
      }
      trace.add(Arrays.copyOfRange(v, max - d, max + d + 1));
    }
    return Collections.emptyList();
  }

  private static List<int[]> backtrack(List<int[]> trace, int d, int x, int y) {
    List<int[]> snakes = new ArrayList<>();
    for (; d > 0; d--) {
      int[] p = trace.get(d - 1);
      int k = x - y;
      boolean down = k == -d || k != d && p[k - 1 + d - 1] < p[k + 1 + d - 1];
      int pk = down ? k + 1 : k - 1, px = p[pk + d - 1], sx = down ? px : px + 1;
      if (x > sx) snakes.add(new int[]{sx, sx - k, x - sx});
      x = px;
      y = px - pk;
    }
    if (x > 0) snakes.add(new int[]{0, 0, x});
    Collections.reverse(snakes);
    return snakes;
  }

  /** Fragments between the texts split into words, runs of white space and single other characters. */
  static List<DiffFragment> byWord(CharSequence text1, CharSequence text2) {
    List<Integer> bounds1 = new ArrayList<>(), bounds2 = new ArrayList<>();
    List<DiffFragment> result = new ArrayList<>();
    for (int[] c : compare(words(text1, bounds1), words(text2, bounds2))) {
      result.add(new DiffFragment(bounds1.get(c[0]), bounds1.get(c[1]), bounds2.get(c[2]), bounds2.get(c[3])));
    }
    return result;
  }

  private static List<String> words(CharSequence text, List<Integer> bounds) {
    List<String> words = new ArrayList<>();
    bounds.add(0);
    for (int i = 0; i < text.length(); ) {
      int start = i, type = type(text.charAt(i++));
      while (type != 2 && i < text.length() && type(text.charAt(i)) == type) i++;
      words.add(text.subSequence(start, i).toString());
      bounds.add(i);
    }
    return words;
  }

  private static int type(char c) { return Character.isLetterOrDigit(c) || c == '_' ? 0 : Character.isWhitespace(c) ? 1 : 2; }
}
