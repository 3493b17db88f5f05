// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManager {
  private final Project myProject;
  private final JTabbedPane myTabs = new JTabbedPane();
  private final List<MyTextEditor> myEditors = new CopyOnWriteArrayList<>();
  private volatile MyTextEditor mySelected;

  public FileEditorManager(Project project) {
    myProject = project;
    // The selection event comes from the tab pane's own change events, so opening into an empty
    // pane, switching tabs or closing the selected tab all publish it; the platform's manager also
    // publishes fileOpened and fileClosed.
    myTabs.addChangeListener(e -> {
      int index = myTabs.getSelectedIndex();
      MyTextEditor selected = index < 0 ? null : myEditors.stream().filter(t -> t.myEditor.getComponent() == myTabs.getComponentAt(index)).findFirst().orElse(null);
      if (selected == mySelected) return;
      mySelected = selected;
      myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(new FileEditorManagerEvent(selected == null ? null : selected.myFile, selected));
    });
  }

  public static FileEditorManager getInstance(Project project) {
    return ServiceManager.getService(project, FileEditorManager.class);
  }

  public JComponent getComponent() { return myTabs; }

  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    MyTextEditor textEditor = find(descriptor.myFile);
    if (textEditor == null) {
      Document document = FileDocumentManager.getInstance().getDocument(descriptor.myFile);
      if (document == null) return null;
      textEditor = new MyTextEditor(descriptor.myFile, EditorFactory.getInstance().createEditor(document, myProject));
      Disposer.register(myProject, textEditor);
      myEditors.add(textEditor);
      myTabs.addTab(null, null, textEditor.myEditor.getComponent(), descriptor.myFile.getPath());
      JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      tab.setOpaque(false);
      tab.add(new JLabel(descriptor.myFile.getName()));
      JButton close = new JButton("\u00d7");
      close.setBorder(null);
      close.setContentAreaFilled(false);
      close.addActionListener(e -> closeFile(descriptor.myFile));
      tab.add(close);
      myTabs.setTabComponentAt(myTabs.getTabCount() - 1, tab);
    }
    myTabs.setSelectedComponent(textEditor.myEditor.getComponent());
    Editor editor = textEditor.myEditor;
    editor.getCaretModel().moveToOffset(descriptor.myOffset >= 0 ? descriptor.myOffset
                                        : editor.logicalPositionToOffset(new LogicalPosition(descriptor.myLine, descriptor.myColumn)));
    SwingUtilities.invokeLater(() -> editor.getScrollingModel().scrollToCaret(ScrollType.CENTER));
    if (focusEditor) editor.getContentComponent().requestFocusInWindow();
    return editor;
  }

  public void closeFile(VirtualFile file) {
    MyTextEditor textEditor = find(file);
    if (textEditor == null) return;
    myEditors.remove(textEditor);
    myTabs.remove(textEditor.myEditor.getComponent());
    Disposer.dispose(textEditor);
  }

  private MyTextEditor find(VirtualFile file) {
    return myEditors.stream().filter(t -> t.myFile.equals(file)).findFirst().orElse(null);
  }

  public FileEditor[] getAllEditors() { return myEditors.toArray(new FileEditor[0]); }

  public FileEditor[] getSelectedEditors() {
    MyTextEditor selected = mySelected;
    return selected == null ? new FileEditor[0] : new FileEditor[]{selected};
  }

  public FileEditor getSelectedEditor(VirtualFile file) { return find(file); }

  public Editor getSelectedTextEditor() {
    MyTextEditor selected = mySelected;
    return selected == null ? null : selected.myEditor;
  }

  private static class MyTextEditor implements TextEditor {
    final VirtualFile myFile;
    final Editor myEditor;

    MyTextEditor(VirtualFile file, Editor editor) {
      myFile = file;
      myEditor = editor;
    }

    @Override
    public Editor getEditor() { return myEditor; }

    @Override
    public void dispose() { EditorFactory.getInstance().releaseEditor(myEditor); }
  }
}
