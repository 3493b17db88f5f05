// Stand-in for the IDE host's API: the host's Go to Declaration (editor popup menu, Ctrl+click) and the quick information shown on Ctrl+hover.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.lang.documentation.DocumentationProviderEx;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;

public class GotoDeclarationAction extends AnAction {
  private static final ExtensionPointName<GotoDeclarationHandler> HANDLERS = ExtensionPointName.create("com.intellij.gotoDeclarationHandler");
  private static final ExtensionPointName<DocumentationProviderEx> DOCUMENTATION = ExtensionPointName.create("com.intellij.documentationProviderEx");

  public GotoDeclarationAction() { super("Go to Declaration"); }

  @Override
  public void update(AnActionEvent e) { e.getPresentation().setEnabled(e.getData(CommonDataKeys.EDITOR) != null); }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    navigate(editor, editor.getCaretModel().getOffset());
  }

  private static PsiFile file(Editor editor) {
    return editor.getProject() == null ? null : PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
  }

  /** Navigates to the first target a handler gives for the offset; false when there is none. */
  public static boolean navigate(Editor editor, int offset) {
    for (GotoDeclarationHandler handler : HANDLERS.getExtensions()) {
      // Handlers get the whole file as the source element here, while the IDE passes them the PSI
      // element found at the offset.
      PsiElement[] targets = handler.getGotoDeclarationTargets(file(editor), offset, editor);
      if (targets != null && targets.length > 0 && targets[0] instanceof Navigatable) {
        ((Navigatable)targets[0]).navigate(true);
        return true;
      }
    }
    // Only handlers are asked in this stub; the IDE's Go to Declaration also resolves the
    // reference at the caret when no handler gives a target.
    return false;
  }

  /** What a documentation provider tells about the target of the reference at the offset, or null. */
  public static String getQuickNavigateInfo(Editor editor, int offset) {
    PsiFile file = file(editor);
    PsiReference reference = file instanceof PsiPlainTextFileImpl ? ((PsiPlainTextFileImpl)file).findReferenceAt(offset) : null;
    PsiElement target = reference == null ? null : reference.resolve();
    for (DocumentationProviderEx provider : target == null ? new DocumentationProviderEx[0] : DOCUMENTATION.getExtensions()) {
      String info = provider.getQuickNavigateInfo(target, file);
      if (info != null) return info;
    }
    return null;
  }
}
