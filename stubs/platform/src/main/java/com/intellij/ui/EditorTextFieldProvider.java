// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;

public class EditorTextFieldProvider {
  private static final EditorTextFieldProvider INSTANCE = new EditorTextFieldProvider();

  public static EditorTextFieldProvider getInstance() { return INSTANCE; }

  public EditorTextField getEditorField(Language language, Project project, Iterable<EditorCustomization> features) {
    // Language is ignored here; the platform's field uses it.
    return new EditorTextField(new DocumentImpl("", true), project, features);
  }
}
