// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  PsiFile getContainingFile();

  Language getLanguage();

  PsiManager getManager();

  Project getProject();
}
