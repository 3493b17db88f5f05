// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class TypedHandlerDelegate {
  /**
   * Only CONTINUE is defined; the platform also has STOP and DEFAULT.
   */
  public enum Result { CONTINUE }

  public Result charTyped(char c, Project project, Editor editor, PsiFile file) { return Result.CONTINUE; }
}
