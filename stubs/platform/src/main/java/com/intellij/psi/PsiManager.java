// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;

public class PsiManager {
  private final Project myProject;

  public PsiManager(Project project) { myProject = project; }

  public static PsiManager getInstance(Project project) { return project.getComponent(PsiManager.class); }

  public Project getProject() { return myProject; }

  public PsiFile findFile(VirtualFile file) {
    // A new plain-text PSI file per call; the platform caches one.
    return new PsiPlainTextFileImpl(new SingleRootFileViewProvider(this, file, true));
  }
}
