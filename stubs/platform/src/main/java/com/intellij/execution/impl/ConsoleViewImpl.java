// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleViewImpl implements ConsoleView {
  private final DocumentImpl myDocument = new DocumentImpl("", false);
  private final JTextArea myTextArea = new JTextArea();
  private final JScrollPane myComponent = new JScrollPane(myTextArea);
  private final EditorHyperlinkSupport myHyperlinks = new EditorHyperlinkSupport(myDocument);

  public ConsoleViewImpl(Project project, GlobalSearchScope searchScope, boolean viewer, boolean usePredefinedMessageFilter) {
    myTextArea.setEditable(false);
  }

  public void print(String text, ConsoleViewContentType contentType) {
    myDocument.insertString(myDocument.getTextLength(), text);
    myTextArea.append(text);
  }

  public void flushDeferredText() { }

  public JComponent getComponent() { return myComponent; }

  public Editor getEditor() { return null; }

  public EditorHyperlinkSupport getHyperlinks() { return myHyperlinks; }

  public void scrollTo(int offset) { myTextArea.setCaretPosition(Math.min(offset, myTextArea.getDocument().getLength())); }

  public AnAction[] createConsoleActions() { return new AnAction[0]; }

  public abstract static class ClearAllAction extends AnAction {
  }
}
