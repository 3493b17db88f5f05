// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util;

public class TextRange {
  private final int myStart;
  private final int myEnd;

  /**
   * There is no check that start does not exceed end, unlike the platform class, which asserts it.
   */
  public TextRange(int start, int end) {
    myStart = start;
    myEnd = end;
  }

  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

  public int getStartOffset() { return myStart; }

  public int getEndOffset() { return myEnd; }

  public int getLength() { return myEnd - myStart; }

  public boolean isEmpty() { return myStart >= myEnd; }

  public boolean contains(TextRange range) { return myStart <= range.myStart && range.myEnd <= myEnd; }

  public String substring(String str) { return str.substring(myStart, myEnd); }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).myStart == myStart && ((TextRange)o).myEnd == myEnd;
  }

  @Override
  public int hashCode() { return myStart * 31 + myEnd; }

  @Override
  public String toString() { return "(" + myStart + "," + myEnd + ")"; }
}
