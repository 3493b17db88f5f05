// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiFile;

public class TargetElementUtil {
  public static int adjustOffset(PsiFile file, Document document, int offset) {
    CharSequence text = document.getCharsSequence();
    boolean atIdentifier = offset < text.length() && Character.isJavaIdentifierPart(text.charAt(offset));
    return !atIdentifier && offset > 0 && Character.isJavaIdentifierPart(text.charAt(offset - 1)) ? offset - 1 : offset;
  }
}
