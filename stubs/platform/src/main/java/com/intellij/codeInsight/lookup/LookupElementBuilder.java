// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;

public class LookupElementBuilder extends LookupElement {
  final String myLookupString;
  String myTypeText;
  boolean myCaseSensitive = true;
  InsertHandler<LookupElement> myInsertHandler;

  private LookupElementBuilder(String lookupString) { myLookupString = lookupString; }

  public static LookupElementBuilder create(String lookupString) { return new LookupElementBuilder(lookupString); }

  /**
   * Each with-method changes and returns this, where the platform returns a new builder; grayed is
   * ignored.
   */
  public LookupElementBuilder withTypeText(String typeText, boolean grayed) {
    myTypeText = typeText;
    return this;
  }

  public LookupElementBuilder withCaseSensitivity(boolean caseSensitive) {
    myCaseSensitive = caseSensitive;
    return this;
  }

  public LookupElementBuilder withInsertHandler(InsertHandler<LookupElement> insertHandler) {
    myInsertHandler = insertHandler;
    return this;
  }

  @Override
  public String toString() { return myLookupString; }
}
