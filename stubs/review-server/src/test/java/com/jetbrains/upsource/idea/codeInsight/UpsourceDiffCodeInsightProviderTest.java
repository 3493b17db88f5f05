// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.codeInsight;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.diff.DiffDialogHints;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryAdapter;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction;
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffContext;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.reviews.UpsourceContentRevisionBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 30: in a diff of two server revisions, a use of a name goes to its declaration in the same side, and a use of another file's
 * name goes to that file at the side's revision, as Go to Declaration and the quick information say.
 */
class UpsourceDiffCodeInsightProviderTest {
  static final String MAIN = "class Main {\n  Util util;\n  int count;\n  int next() { return count + 1; }\n}\n";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  @Test
  void diffGoesToDeclarations() throws Exception {
    fixture = new ServerFixture(root);
    String old = fixture.commit("src/Main.java", "class Main {\n  Util util;\n}\n", "Util in Main");
    String head = fixture.commit("src/Main.java", MAIN, "Count in Main");
    Project project = fixture.startConnected(true);
    List<Editor> editors = new CopyOnWriteArrayList<>();
    Disposable listening = Disposer.newDisposable();
    onEdt(() -> {
      EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryAdapter() {
        @Override
        public void editorCreated(EditorFactoryEvent event) { editors.add(event.getEditor()); }
      }, listening);
      Change change = new Change(UpsourceContentRevisionBase.createContentRevision(project, old, "/src/Main.java"),
                                 UpsourceContentRevisionBase.createContentRevision(project, head, "/src/Main.java"));
      ShowDiffAction.showDiffForChange(project, List.of(change), 0, new ShowDiffContext(DiffDialogHints.FRAME));
      return null;
    });
    waitUntil("the diff shows the new text", () -> editors.stream().anyMatch(e -> e.getDocument().getText().equals(MAIN)));
    Editor editor = editors.stream().filter(e -> e.getDocument().getText().equals(MAIN)).findFirst().get();
    Disposer.dispose(listening);
    waitUntil("the server's references are in place",
              () -> PsiDocumentManagerBase.getInstance(project).getCachedPsiFile(editor.getDocument()) instanceof UpsourcePsiFile);

    int use = MAIN.lastIndexOf("count");
    assertTrue(onEdt(() -> GotoDeclarationAction.navigate(editor, use)));
    assertEquals(MAIN.indexOf("count"), (int)onEdt(() -> editor.getCaretModel().getOffset()));

    int util = MAIN.indexOf("Util");
    assertEquals("Navigate to file \"Util.java\"", onEdt(() -> GotoDeclarationAction.getQuickNavigateInfo(editor, util)));
    assertTrue(onEdt(() -> GotoDeclarationAction.navigate(editor, util)));
    assertEquals("class Util {}\n", onEdt(() -> FileEditorManager.getInstance(project).getSelectedTextEditor().getDocument().getText()));
  }
}
