// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.openapi.editor.ex.EditorEx;
import java.awt.event.KeyEvent;
import java.util.Collections;
import javax.swing.KeyStroke;

public class LanguageTextField extends EditorTextField {
  private final boolean myOneLineMode;

  public LanguageTextField(Language language, Project project, String value, boolean oneLineMode) {
    this(language, project, value, new SimpleDocumentCreator(), oneLineMode);
  }

  public LanguageTextField(Language language, Project project, String value, SimpleDocumentCreator documentCreator) {
    this(language, project, value, documentCreator, true);
  }

  private LanguageTextField(Language language, Project project, String value, SimpleDocumentCreator documentCreator, boolean oneLineMode) {
    super(documentCreator.createDocument(value, language, project), project, Collections.emptyList());
    myOneLineMode = oneLineMode;
  }

  /** In one line, Enter is left to the field's owners. */
  @Override
  protected EditorEx createEditor() {
    EditorEx editor = super.createEditor();
    if (myOneLineMode) editor.getContentComponent().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
    return editor;
  }

  public static class SimpleDocumentCreator {
    /** With a project, the document is a light file's whose PSI file (customized here) the project's PSI documents give for it. */
    public Document createDocument(String value, Language language, Project project) {
      if (project == null) return new DocumentImpl(value, true);
      // The file is plain text whatever the language; the platform makes it in the given language.
      LightVirtualFile file = new LightVirtualFile("Dummy.txt", null, value);
      Document document = FileDocumentManager.getInstance().getDocument(file);
      PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      customizePsiFile(psiFile);
      PsiDocumentManagerBase.getInstance(project).associatePsi(document, psiFile);
      return document;
    }

    public void customizePsiFile(PsiFile file) {}
  }
}
