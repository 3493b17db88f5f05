// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
  private static final EditorFactory ourInstance = new EditorFactory();
  private final List<Editor> myEditors = new CopyOnWriteArrayList<>();
  private final List<EditorFactoryListener> myListeners = new CopyOnWriteArrayList<>();

  public static EditorFactory getInstance() { return ourInstance; }

  public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public Editor createEditor(Document document, Project project) {
    EditorImpl editor = new EditorImpl(document, project);
    myEditors.add(editor);
    for (EditorFactoryListener l : myListeners) l.editorCreated(new EditorFactoryEvent(editor));
    return editor;
  }

  public Editor[] getEditors(Document document) {
    return myEditors.stream().filter(e -> e.getDocument() == document).toArray(Editor[]::new);
  }

  public void releaseEditor(Editor editor) {
    // Releasing an editor that this stub's factory does not hold, or one already released, does
    // nothing here; the IDE reports a double release as an error.
    if (!myEditors.remove(editor)) return;
    for (EditorFactoryListener l : myListeners) l.editorReleased(new EditorFactoryEvent(editor));
    ((EditorImpl)editor).dispose();
  }
}
