// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.fragments;

/**
 * A class with a public constructor here, while in the IDE DiffFragment is an interface
 * implemented by DiffFragmentImpl.
 */
public class DiffFragment {
  private final int myStartOffset1;
  private final int myEndOffset1;
  private final int myStartOffset2;
  private final int myEndOffset2;

  public DiffFragment(int startOffset1, int endOffset1, int startOffset2, int endOffset2) {
    myStartOffset1 = startOffset1;
    myEndOffset1 = endOffset1;
    myStartOffset2 = startOffset2;
    myEndOffset2 = endOffset2;
  }

  public int getStartOffset1() { return myStartOffset1; }

  public int getEndOffset1() { return myEndOffset1; }

  public int getStartOffset2() { return myStartOffset2; }

  public int getEndOffset2() { return myEndOffset2; }
}
