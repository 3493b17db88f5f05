// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import java.util.Collections;

public class LanguageTextField extends EditorTextField {
  public LanguageTextField(Language language, Project project, String value, boolean oneLineMode) {
    this(language, project, value, new SimpleDocumentCreator());
  }

  public LanguageTextField(Language language, Project project, String value, SimpleDocumentCreator documentCreator) {
    super(documentCreator.createDocument(value, language, project), project, Collections.emptyList());
  }

  public static class SimpleDocumentCreator {
    public Document createDocument(String value, Language language, Project project) { return new DocumentImpl(value, true); }

    public void customizePsiFile(PsiFile file) {}
  }
}
