// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiFile;

public interface Lookup {
  PsiFile getPsiFile();
}
