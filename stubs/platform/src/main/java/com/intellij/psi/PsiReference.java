// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

public interface PsiReference {
  PsiElement resolve();

  Object[] getVariants();
}
