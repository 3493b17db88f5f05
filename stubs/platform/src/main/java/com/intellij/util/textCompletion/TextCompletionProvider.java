// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.textCompletion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;

public interface TextCompletionProvider {
  void fillCompletionVariants(CompletionParameters parameters, String prefix, CompletionResultSet result);
}
