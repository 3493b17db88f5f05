// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiFile;

public class CompletionParameters {
  private final PsiFile myOriginalFile;
  private final int myOffset;

  public CompletionParameters(PsiFile originalFile, int offset) {
    myOriginalFile = originalFile;
    myOffset = offset;
  }

  public PsiFile getOriginalFile() { return myOriginalFile; }

  public int getOffset() { return myOffset; }
}
