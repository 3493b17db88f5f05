// Stand-in for the IDE host's API: a console, a read-only editor over its text with clickable hyperlinks.
package com.intellij.execution.impl;

import com.intellij.execution.actions.ConsoleActionsPostProcessor;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.actions.ScrollToTheEndToolbarAction;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JComponent;

public class ConsoleViewImpl implements ConsoleView {
  private static final ExtensionPointName<ConsoleActionsPostProcessor> POST_PROCESSORS = ExtensionPointName.create("com.intellij.consoleActionsPostProcessor");
  private final DocumentImpl myDocument = new DocumentImpl("", false);
  private final EditorEx myEditor;
  private final EditorHyperlinkSupport myHyperlinks;

  /**
   * The scope and both flags are ignored, so no filters run over printed text, unlike the IDE's
   * console, which uses them to set up its filters.
   */
  public ConsoleViewImpl(Project project, GlobalSearchScope searchScope, boolean viewer, boolean usePredefinedMessageFilter) {
    myEditor = (EditorEx)EditorFactory.getInstance().createEditor(myDocument, project);
    myHyperlinks = new EditorHyperlinkSupport(myEditor, project);
  }

  /**
   * Inserts the text at once and ignores its content type, unlike the IDE's console, which buffers
   * printed text until it is flushed and colors it by type.
   */
  public void print(String text, ConsoleViewContentType contentType) { myDocument.insertString(myDocument.getTextLength(), text); }

  public void flushDeferredText() { }

  public JComponent getComponent() { return myEditor.getComponent(); }

  public Editor getEditor() { return myEditor; }

  public EditorHyperlinkSupport getHyperlinks() { return myHyperlinks; }

  public void scrollTo(int offset) { myEditor.getCaretModel().moveToOffset(offset); }

  /** Scroll to the end and clear all, then what the post-processor extensions add. */
  public AnAction[] createConsoleActions() {
    AnAction[] actions = {new ScrollToTheEndToolbarAction() {
      {
        getTemplatePresentation().setText("Scroll to the End");
      }

      @Override
      public void actionPerformed(AnActionEvent e) { scrollTo(myDocument.getTextLength()); }
    }, new ClearAllAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        myHyperlinks.clearHyperlinks();
        myDocument.setText("");
      }
    }};
    for (ConsoleActionsPostProcessor processor : POST_PROCESSORS.getExtensions()) actions = processor.postProcess(this, actions);
    return actions;
  }

  public abstract static class ClearAllAction extends AnAction {
    public ClearAllAction() { super("Clear All"); }
  }
}
