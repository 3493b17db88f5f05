// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi.impl.light;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public abstract class LightElement implements PsiElement, Navigatable {
  private final PsiManager myManager;
  private final Language myLanguage;

  protected LightElement(PsiManager manager, Language language) {
    myManager = manager;
    myLanguage = language;
  }

  @Override
  public PsiFile getContainingFile() { return null; }

  @Override
  public Language getLanguage() { return myLanguage; }

  @Override
  public PsiManager getManager() { return myManager; }

  @Override
  public Project getProject() { return myManager.getProject(); }

  @Override
  public boolean canNavigate() { return false; }

  @Override
  public void navigate(boolean requestFocus) { }
}
