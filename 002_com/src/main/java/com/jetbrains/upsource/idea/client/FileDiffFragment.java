/*
 * One region of a file diff, given as a start line and a line count in the left file and again in
 * the right file.
 */
package com.jetbrains.upsource.idea.client;

public class FileDiffFragment {
  public int leftFileStartLine;
  public int leftFileLineCount;
  public int rightFileStartLine;
  public int rightFileLineCount;

  public int getLeftFileStartLine() {
    return leftFileStartLine;
  }

  public int getLeftFileLineCount() {
    return leftFileLineCount;
  }

  public int getRightFileStartLine() {
    return rightFileStartLine;
  }

  public int getRightFileLineCount() {
    return rightFileLineCount;
  }
}
