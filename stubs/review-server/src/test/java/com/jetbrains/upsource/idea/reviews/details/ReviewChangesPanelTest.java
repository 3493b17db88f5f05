// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews.details;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.actions.ShowDiffWithLocalAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.RevisionDiffItem;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JList;
import javax.swing.JTable;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.find;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.popup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 10: a review's revisions and the files they change, chosen revision by revision; a file's diff marks it read, Diff with Local shows it
 * against the working file, Open Repository Version beside it; a revision is removed.
 */
class ReviewChangesPanelTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** The files the changes browser lists, with its unread marks. */
  private static List<String> changes(ReviewDetailsChangesBrowser browser) {
    List<String> result = new ArrayList<>();
    JList<?> list = find(browser, JList.class);
    for (int i = 0; i < list.getModel().getSize(); i++) {
      Change change = (Change)list.getModel().getElementAt(i);
      result.add((change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision()).getFile().getIOFile().getName() +
                 (browser.isChangeUnread(change) ? " unread" : ""));
    }
    result.sort(null);
    return result;
  }

  @Test
  void choosesRevisionsShowsTheirFilesAndRemovesOne() throws Exception {
    f = new ReviewsFixture(root);
    String id = f.create("Main and Util", f.commits.get(0), f.commits.get(1));
    ReviewDetailsPanel panel = f.open(id);
    JTable table = panel.getRevisionsTable();
    ReviewDetailsChangesBrowser browser = onEdt(() -> find(panel, ReviewDetailsChangesBrowser.class));
    waitUntil("both revisions are listed, newest first", () -> table.getRowCount() == 2 &&
                                                               panel.getRevisionsTableModel().getElement(0).getCommitId().equals(f.commits.get(1)));
    waitUntil("the files of both are listed, unread", () -> changes(browser).equals(List.of("Main.java unread", "Util.java unread")));

    onEdt(() -> {
      panel.getRevisionsTableModel().activateDeactivateRows(new int[]{0});
      return null;
    });
    waitUntil("the files of the older one are listed", () -> changes(browser).equals(List.of("Main.java unread")));
    // a double click opens the diff, whose viewer marks the file read on the server
    onEdt(() -> {
      JList<?> list = find(browser, JList.class);
      list.setSelectedIndex(0);
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
      return null;
    });
    waitUntil("the file is read", () -> {
      List<RevisionDiffItem> items = f.reviews().loadReviewSummaryDiff("demo", id, List.of(f.commits.get(0)), FAIL);
      return Boolean.TRUE.equals(items.get(0).getReadStatus());
    });
    // Diff with Local on the toolbar: the file's revision against the working file's document
    Document local = onEdt(() -> FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(f.server.repo + "/src/Main.java")));
    onEdt(() -> {
      AnAction.perform(new ShowDiffWithLocalAction(), find(browser, JList.class), ActionPlaces.UNKNOWN, null);
      return null;
    });
    waitUntil("the working file is shown in a diff", () -> EditorFactory.getInstance().getEditors(local).length == 1);
    // Open Repository Version beside the open working file: the revision, read-only, in a tab of its own
    Editor revision = onEdt(() -> {
      FileEditorManager.getInstance(f.project).openTextEditor(new OpenFileDescriptor(f.project, FileDocumentManager.getInstance().getFile(local), 0), true);
      AnAction.perform(new UpsourceOpenRepositoryVersionAction(), find(browser, JList.class), ActionPlaces.UNKNOWN, null);
      return FileEditorManager.getInstance(f.project).getSelectedTextEditor();
    });
    assertTrue(revision.getDocument() != local && !revision.getDocument().isWritable());

    onEdt(() -> {
      panel.getRevisionsTableModel().activateAllRows();
      table.setRowSelectionInterval(1, 1);
      return null;
    });
    String printed = output(() -> onEdt(() -> {
      popup(table).get(UpsourceBundle.message("copy.revision.number.action.text")).doClick();
      return null;
    }));
    // Copy Revision Number leaves the clipboard alone here, unlike the IntelliJ platform; the
    // copied text shows up in the captured output, so the test looks for the older commit's hash
    // there.
    assertTrue(printed.contains(f.commits.get(0)), printed);
    onEdt(() -> {
      popup(table).get(UpsourceBundle.message("detach.revision.from.review.action.title")).doClick();
      return null;
    });
    waitUntil("the revision is removed", () -> table.getRowCount() == 1);
    assertEquals(List.of(f.commits.get(1)), f.reviews().loadRevisionsInReviewInfo("demo", id, FAIL).getRevisionDescriptors().stream()
      .map(r -> r.getId()).toList());
  }
}
