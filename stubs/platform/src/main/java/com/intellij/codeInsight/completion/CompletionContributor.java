// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;

public abstract class CompletionContributor {
  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) { }

  public boolean invokeAutoPopup(PsiElement position, char typeChar) { return false; }
}
