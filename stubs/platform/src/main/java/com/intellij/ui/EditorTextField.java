// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.JPanel;

public class EditorTextField extends JPanel {
  private final Document myDocument;
  private final Project myProject;
  private final Iterable<EditorCustomization> myFeatures;
  private EditorEx myEditor;

  public EditorTextField(Document document, Project project, Iterable<EditorCustomization> features) {
    super(new BorderLayout());
    myDocument = document;
    myProject = project;
    myFeatures = features;
  }

  /**
   * Made once on first addNotify and kept; the platform releases the editor on removeNotify.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    if (myEditor != null) return;
    myEditor = createEditor();
    add(myEditor.getComponent(), BorderLayout.CENTER);
    myEditor.getContentComponent().addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) { for (FocusListener l : getFocusListeners()) l.focusGained(e); }

      @Override
      public void focusLost(FocusEvent e) { for (FocusListener l : getFocusListeners()) l.focusLost(e); }
    });
  }

  protected EditorEx createEditor() {
    EditorEx editor = (EditorEx)EditorFactory.getInstance().createEditor(myDocument, myProject);
    editor.getScrollPane().setRowHeader(null);
    for (EditorCustomization feature : myFeatures) feature.customize(editor);
    return editor;
  }

  public EditorEx getEditor() { return myEditor; }

  public CaretModel getCaretModel() { return myEditor.getCaretModel(); }

  public Document getDocument() { return myDocument; }

  public String getText() { return myDocument.getText(); }

  public void setText(String text) { myDocument.setText(text); }

  public void addDocumentListener(DocumentListener listener) { myDocument.addDocumentListener(listener); }

  @Override
  public void requestFocus() {
    if (myEditor != null) myEditor.getContentComponent().requestFocus();
    else super.requestFocus();
  }
}
