// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SingleRootFileViewProvider;

public class PsiPlainTextFileImpl extends UserDataHolderBase implements PsiFile {
  private final SingleRootFileViewProvider myViewProvider;

  public PsiPlainTextFileImpl(SingleRootFileViewProvider viewProvider) { myViewProvider = viewProvider; }

  /**
   * Always null here; the platform returns the reference found at that offset, if any.
   */
  public PsiReference findReferenceAt(int offset) { return null; }

  @Override
  public PsiFile getContainingFile() { return this; }

  @Override
  public Language getLanguage() { return PlainTextLanguage.INSTANCE; }

  @Override
  public PsiManager getManager() { return myViewProvider.getManager(); }

  @Override
  public Project getProject() { return getManager().getProject(); }

  @Override
  public VirtualFile getVirtualFile() { return myViewProvider.getVirtualFile(); }

  @Override
  public String getText() {
    Document document = FileDocumentManager.getInstance().getDocument(getVirtualFile());
    return document == null ? null : document.getText();
  }

  public int getTextLength() {
    String text = getText();
    return text == null ? 0 : text.length();
  }
}
