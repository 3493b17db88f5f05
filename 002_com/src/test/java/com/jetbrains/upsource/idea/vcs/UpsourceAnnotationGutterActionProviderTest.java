/*
 * Creates a git repository with two commits to a.txt plus an uncommitted third line, then starts
 * the host and configures the project with the shared helpers. It opens an editor on the file,
 * runs Annotate, takes the gutter from the editor's row header, and lists the popup actions for
 * two lines through popup. The editor is released in finally.
 */
package com.jetbrains.upsource.idea.vcs;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.vcs.UpsourceVcsLogPopupActionGroupTest.configure;
import static com.jetbrains.upsource.idea.vcs.UpsourceVcsLogPopupActionGroupTest.popup;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.file;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.gitRepository;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.actions.AnnotateAction;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import javax.swing.JComponent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26 from the annotation gutter: after "Annotate" the plug-in's action offers the revision of a committed line. */
class UpsourceAnnotationGutterActionProviderTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  @Test
  void committedLineOffersItsRevisionInTheBrowser() throws Exception {
    host = new HostFixture(root);
    // Arguments come in triples of file, content and message: "first" commits one line and
    // "second" commits two.
    gitRepository(host.projectDir, "a.txt", "one\n", "first", "a.txt", "one\ntwo\n", "second");
    // The third line is never committed, so annotation gives it no revision.
    write(host.projectDir, "a.txt", "one\ntwo\nnot committed\n");
    Project project = host.start();
    configure(project, host.projectDir);
    EditorEx editor = onEdt(() -> (EditorEx)EditorFactory.getInstance().createEditor(
      FileDocumentManager.getInstance().getDocument(file(new File(host.projectDir, "a.txt"))), project));
    try {
      AnnotateAction.Gutter gutter = onEdt(() -> {
        AnAction.perform(ActionManager.getInstance().getAction("Annotate"), editor.getContentComponent(), "EditorPopup", null);
        // The first component of the row header's view is taken as the gutter that Annotate added.
        return (AnnotateAction.Gutter)((JComponent)editor.getScrollPane().getRowHeader().getView()).getComponent(0);
      });
      String open = UpsourceBundle.message("open.in.browser.action.title");
      waitUntil("the action is enabled on line 2", () -> popup(gutter, gutter.getActions(1), "").equals(Map.of(open, true)));
      // The uncommitted line gets an empty map, so the action is not offered at all.
      assertEquals(Map.of(), onEdt(() -> popup(gutter, gutter.getActions(2), "")));
    }
    finally {
      onEdt(() -> {
        EditorFactory.getInstance().releaseEditor(editor);
        return null;
      });
    }
  }
}
