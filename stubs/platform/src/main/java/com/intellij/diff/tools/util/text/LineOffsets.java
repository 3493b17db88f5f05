// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.tools.util.text;

import java.util.Arrays;

public class LineOffsets {
  private final int[] myLineStarts;
  private final int myTextLength;

  LineOffsets(CharSequence text) {
    myTextLength = text.length();
    int count = 1;
    for (int i = 0; i < myTextLength; i++) if (text.charAt(i) == '\n') count++;
    myLineStarts = new int[count];
    for (int i = 0, line = 1; i < myTextLength; i++) if (text.charAt(i) == '\n') myLineStarts[line++] = i + 1;
  }

  public int getLineCount() { return myLineStarts.length; }

  public int getLineStart(int line) { return myLineStarts[line]; }

  public int getLineEnd(int line) { return line + 1 < myLineStarts.length ? myLineStarts[line + 1] - 1 : myTextLength; }

  /**
   * There is no range check here: a negative offset gives -1 and an offset past the text gives the
   * last line, unlike the platform, which throws IndexOutOfBoundsException.
   */
  public int getLineNumber(int offset) {
    int i = Arrays.binarySearch(myLineStarts, offset);
    return i >= 0 ? i : -i - 2;
  }
}
