/*
 * Immutable pair of long start and end values; neither their order nor their range is checked.
 */
package com.jetbrains.upsource.idea.client;

public class Term {
  private final long myStart;
  private final long myEnd;

  public Term(long start, long end) {
    myStart = start;
    myEnd = end;
  }

  public long getStart() {
    return myStart;
  }

  public long getEnd() {
    return myEnd;
  }
}
