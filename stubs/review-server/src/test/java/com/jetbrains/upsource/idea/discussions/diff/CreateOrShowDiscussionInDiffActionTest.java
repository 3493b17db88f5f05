// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions.diff;

import com.intellij.diff.DiffDialogHints;
import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryAdapter;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction;
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProvider;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import com.jetbrains.upsource.idea.vcs.VcsCacheManager;
import git4idea.GitUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.untilSeen;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 22: a commit's diff shows the file's discussions on both sides, each mapped onto the other side, follows new ones, and offers new ones. */
class CreateOrShowDiscussionInDiffActionTest {
  static final String OLD = "class Main {\n  int a;\n}\n", NEW = "// Main\nclass Main {\n  long a;\n  int b;\n}\n";
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** Opens the diff of src/Main.java in the commit (as the changes of a commit in the log do) and returns its left and right editors. */
  static Editor[] openDiff(Project project, String before, String after) throws Exception {
    List<Editor> editors = new CopyOnWriteArrayList<>();
    Disposable listening = Disposer.newDisposable();
    onEdt(() -> {
      EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryAdapter() {
        @Override
        public void editorCreated(EditorFactoryEvent event) { editors.add(event.getEditor()); }
      }, listening);
      VirtualFile root = VcsCacheManager.getForAllRoots(project).keySet().iterator().next();
      Change change = new Change(GitUtil.contentRevision(root, before, "src/Main.java"), GitUtil.contentRevision(root, after, "src/Main.java"));
      ShowDiffAction.showDiffForChange(project, List.of(change), 0, new ShowDiffContext(DiffDialogHints.FRAME));
      return null;
    });
    waitUntil("the diff's editors", () -> editors.size() == 2);
    Disposer.dispose(listening);
    return editors.toArray(new Editor[0]);
  }

  static Set<Integer> markedLines(Editor editor) {
    Set<Integer> lines = new TreeSet<>();
    var highlighters = EditorDiscussionsBarProvider.getLineNumber2Highlighter(editor);
    if (highlighters != null) {
      for (int line = 0; line < editor.getDocument().getLineCount(); line++) {
        RangeHighlighter h = highlighters.get(line);
        if (h != null && h.getGutterIconRenderer() != null) lines.add(line);
      }
    }
    return lines;
  }

  /** A discussion on the first occurrence of the text in the file at the revision. */
  private Object discuss(String revisionId, String text, String line) {
    DiscussionAnchor anchor = f.connector.getClient().getDiscussionsClient().createAnchor();
    anchor.setRevisionId(revisionId);
    anchor.setFileId("/src/Main.java");
    anchor.setTextRange(new TextRange(text.indexOf(line), text.indexOf(line) + line.length()));
    return f.connector.getClient().getDiscussionsClient().createDiscussion("demo", anchor, null, line, FAIL);
  }

  @Test
  void discussionsShowOnBothSides() throws Exception {
    f = new ReviewsFixture(root);
    String old = f.commit("src/Main.java", OLD, "Field a");
    String head = f.commit("src/Main.java", NEW, "Comment, field b");
    f.git("push", "-q", "origin", "main");
    discuss(old, OLD, "class Main {");
    discuss(head, NEW, "long");
    Editor[] editors = openDiff(f.project, old, head);
    waitUntil("both sides marked", () -> markedLines(editors[0]).equals(Set.of(0, 1)) && markedLines(editors[1]).equals(Set.of(1, 2)));

    untilSeen("a new one on the right", () -> discuss(head, NEW, "  int b;"), () -> markedLines(editors[1]).equals(Set.of(1, 2, 3)));

    // on a line without discussions, the action offers a new one
    Presentation presentation = onEdt(() -> {
      editors[1].getCaretModel().moveToOffset(NEW.lastIndexOf('}'));
      AnAction action = ActionManager.getInstance().getAction("Upsource.CreateOrShowDiscussionInDiff");
      Presentation p = action.getTemplatePresentation().clone();
      action.update(new AnActionEvent(null, DataManager.getInstance().getDataContext(editors[1].getContentComponent()), "Diff", p,
                                      ActionManager.getInstance(), 0));
      return p;
    });
    assertTrue(presentation.isEnabled());
  }
}
