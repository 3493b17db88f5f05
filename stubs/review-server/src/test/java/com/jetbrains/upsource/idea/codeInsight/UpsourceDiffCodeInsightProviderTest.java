// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.codeInsight;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.EditorFactoryAdapter;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsChangesBrowser;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JList;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.ServerFixture.git;
import static com.jetbrains.upsource.idea.codeInsight.UpsourceCodeInsightManagerTest.bold;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 30: in a review's diff, the new side shows the server's markup and its inspections' messages on hover; a use of a name goes to its
 * declaration in the same side, and a use of another file's name goes to that file at the side's revision, as Go to Declaration and the quick
 * information say.
 */
class UpsourceDiffCodeInsightProviderTest {
  static final String MAIN = "class Main {\n  Util util;\n  int count;\n  int next() { return count + 1; }\n}\n// TODO more\n";
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  @Test
  void reviewDiffShowsTheServerInsight() throws Exception {
    f = new ReviewsFixture(root);
    String head = f.commit("src/Main.java", MAIN, "Count in Main");
    git(f.server.repo, "push", "-q", "origin", "main");
    Files.writeString(f.server.repo.toPath().resolve("src/Util.java"), "class Util { int local; }\n");
    ReviewDetailsPanel panel = f.open(f.create("Count", head));
    JList<?> list = onEdt(() -> find(find(panel, ReviewDetailsChangesBrowser.class), JList.class));
    waitUntil("the file is listed", () -> list.getModel().getSize() == 1);
    List<Editor> editors = new CopyOnWriteArrayList<>();
    Disposable listening = Disposer.newDisposable();
    onEdt(() -> {
      EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryAdapter() {
        @Override
        public void editorCreated(EditorFactoryEvent event) { editors.add(event.getEditor()); }
      }, listening);
      list.setSelectedIndex(0);
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
      return null;
    });
    waitUntil("the diff shows the new text", () -> editors.stream().anyMatch(e -> e.getDocument().getText().equals(MAIN)));
    Editor editor = editors.stream().filter(e -> e.getDocument().getText().equals(MAIN)).findFirst().get();
    Disposer.dispose(listening);
    waitUntil("the server's references are in place",
              () -> PsiDocumentManagerBase.getInstance(f.project).getCachedPsiFile(editor.getDocument()) instanceof UpsourcePsiFile);

    MarkupModelEx markup = (MarkupModelEx)DocumentMarkupModel.forDocument(editor.getDocument(), f.project, true);
    assertTrue(bold(markup, MAIN.indexOf("int")));
    String hovered = onEdt(() -> {
      JComponent text = editor.getContentComponent();
      text.setSize(600, 400);
      Point p = editor.logicalPositionToXY(new LogicalPosition(5, 5));
      text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_MOVED, 0, 0, p.x + 2, p.y + 2, 0, false));
      return text.getToolTipText();
    });
    assertEquals("TODO comment: TODO more", hovered);

    int use = MAIN.lastIndexOf("count");
    assertTrue(onEdt(() -> GotoDeclarationAction.navigate(editor, use)));
    assertEquals(MAIN.indexOf("count"), (int)onEdt(() -> editor.getCaretModel().getOffset()));

    int util = MAIN.indexOf("Util");
    assertEquals("Navigate to file \"Util.java\"", onEdt(() -> GotoDeclarationAction.getQuickNavigateInfo(editor, util)));
    assertTrue(onEdt(() -> GotoDeclarationAction.navigate(editor, util)));
    assertEquals("class Util {}\n", onEdt(() -> FileEditorManager.getInstance(f.project).getSelectedTextEditor().getDocument().getText()));
  }
}
