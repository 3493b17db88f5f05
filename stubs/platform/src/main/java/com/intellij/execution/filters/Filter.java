// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.filters;

public interface Filter {
  Result applyFilter(String line, int entireLength);

  class Result {
    private final HyperlinkInfo myHyperlinkInfo;

    /**
     * Carries only the link here; the IDE's Result also carries the offsets to highlight.
     */
    public Result(HyperlinkInfo hyperlinkInfo) { myHyperlinkInfo = hyperlinkInfo; }

    public HyperlinkInfo getFirstHyperlinkInfo() { return myHyperlinkInfo; }
  }
}
