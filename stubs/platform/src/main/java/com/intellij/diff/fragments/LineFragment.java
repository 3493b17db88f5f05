// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.fragments;

import java.util.List;

/**
 * A class here, while in the IDE LineFragment is an interface implemented by LineFragmentImpl.
 */
public class LineFragment extends DiffFragment {
  private final int myStartLine1;
  private final int myEndLine1;
  private final int myStartLine2;
  private final int myEndLine2;
  private final List<DiffFragment> myInnerFragments;

  public LineFragment(int startLine1, int endLine1, int startLine2, int endLine2,
                      int startOffset1, int endOffset1, int startOffset2, int endOffset2, List<DiffFragment> innerFragments) {
    super(startOffset1, endOffset1, startOffset2, endOffset2);
    myStartLine1 = startLine1;
    myEndLine1 = endLine1;
    myStartLine2 = startLine2;
    myEndLine2 = endLine2;
    myInnerFragments = innerFragments;
  }

  public int getStartLine1() { return myStartLine1; }

  public int getEndLine1() { return myEndLine1; }

  public int getStartLine2() { return myStartLine2; }

  public int getEndLine2() { return myEndLine2; }

  /** Fragments inside this one, with offsets relative to its start offsets; null when not computed. */
  public List<DiffFragment> getInnerFragments() { return myInnerFragments; }
}
