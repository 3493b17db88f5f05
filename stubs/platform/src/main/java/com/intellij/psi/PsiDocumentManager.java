// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiDocumentManagerBase;

public abstract class PsiDocumentManager {
  private final Project myProject;

  protected PsiDocumentManager(Project project) { myProject = project; }

  public static PsiDocumentManager getInstance(Project project) { return PsiDocumentManagerBase.getInstance(project); }

  public abstract PsiFile getCachedPsiFile(Document document);

  public PsiFile getPsiFile(Document document) {
    PsiFile file = getCachedPsiFile(document);
    if (file != null) return file;
    VirtualFile vFile = FileDocumentManager.getInstance().getFile(document);
    return vFile == null ? null : PsiManager.getInstance(myProject).findFile(vFile);
  }

  public Document getDocument(PsiFile file) { return FileDocumentManager.getInstance().getDocument(file.getVirtualFile()); }
}
