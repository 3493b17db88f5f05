// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.lookup;

public abstract class CharFilter {
  /**
   * The platform's SELECT_ITEM_AND_FINISH_LOOKUP result is absent here.
   */
  public enum Result { ADD_TO_PREFIX, HIDE_LOOKUP }

  public abstract Result acceptChar(char c, int prefixLength, Lookup lookup);
}
