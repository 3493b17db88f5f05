// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  private TextRange myRangeInElement;

  /**
   * Ignores both arguments, which the platform keeps.
   */
  public PsiReferenceBase(T element, boolean soft) { }

  public TextRange getRangeInElement() { return myRangeInElement; }

  public void setRangeInElement(TextRange range) { myRangeInElement = range; }
}
