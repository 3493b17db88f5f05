// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;

public class DocumentationProviderEx {
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) { return null; }
}
