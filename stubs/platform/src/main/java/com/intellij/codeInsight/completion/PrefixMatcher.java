// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.completion;

public class PrefixMatcher {
  private final String myPrefix;

  public PrefixMatcher(String prefix) { myPrefix = prefix; }

  public String getPrefix() { return myPrefix; }
}
