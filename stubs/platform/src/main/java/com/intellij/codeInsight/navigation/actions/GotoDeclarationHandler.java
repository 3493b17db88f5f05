// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface GotoDeclarationHandler {
  PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor);

  /**
   * Abstract here, while in the IDE this method has a default that returns null.
   */
  String getActionText(DataContext context);
}
