// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.discussions.draft.DraftDiscussion;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedFileDiscussion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.client;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 17: a discussion started on the caret line with no review is queued, sent to the server, and then shown by the same action. */
class CreateOrShowDiscussionActionTest {
  private static final String MAIN = "class Main {\n  int a;\n}\n";
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static String actionText(Editor editor) throws Exception {
    return onEdt(() -> {
      AnAction action = ActionManager.getInstance().getAction("Upsource.CreateOrShowDiscussion");
      Presentation presentation = action.getTemplatePresentation().clone();
      action.update(new AnActionEvent(null, DataManager.getInstance().getDataContext(editor.getContentComponent()), "EditorPopup", presentation,
                                      ActionManager.getInstance(), 0));
      return presentation.isEnabled() ? presentation.getText() : null;
    });
  }

  private static List<Discussion> shown(Editor editor) {
    EditorDiscussions discussions = EditorDiscussions.Companion.getFrom(editor);
    return discussions == null ? List.of() : discussions.getDiscussionMap().values().stream().map(EditorDiscussionData::getDiscussion).toList();
  }

  @Test
  void queuedDiscussionIsSentAndShown() throws Exception {
    fixture = new ServerFixture(root);
    ServerFixture.git(fixture.repo, "config", "user.name", "bob");
    String head = fixture.commit("src/Main.java", MAIN, "Field");
    Project project = fixture.startConnected(true);
    Editor editor = open(project, "src/Main.java");
    onEdt(() -> {
      editor.getCaretModel().moveToOffset(16);
      return null;
    });
    assertEquals(UpsourceBundle.message("new.discussion.action.text"), actionText(editor));
    TextRange line = CreateOrShowDiscussionAction.Companion.computeTextRangeForDiscussion(editor);
    assertEquals(new TextRange(13, 21), line);
    // the one line's committer is offered to be mentioned
    assertEquals(List.of("bob"), CreateOrShowDiscussionAction.Companion.computeAutoMentions(
      project, ServerFixture.connector(project, true), "demo", head, "/src/Main.java", 1, 1).stream().map(FullUserInfo::getName).toList());

    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
    onEdt(() -> {
      udm.addDiscussion("src/Main.java", editor.getDocument().getText(), line, "Why a field?");
      udm.tryToCommitAllDiscussions();
      return null;
    });
    waitUntil("the queued discussion is sent", () -> udm.getRelativePaths().isEmpty());
    var sent = client(project).loadFileDiscussions("demo", head, "/src/Main.java", e -> fail(e));
    assertEquals(line, sent.get(0).getTextRange());
    assertEquals("Why a field?", sent.get(0).getComments().get(0).getText());
    waitUntil("it is shown", () -> shown(editor).size() == 1 && shown(editor).get(0) instanceof LoadedDiscussion);
    assertEquals(UpsourceBundle.message("show.discussion.action.text"), actionText(editor));
  }

  /** A cancelled popup's text stays as a draft; a queued discussion on a line changed locally is not sent, and the file gets a problem. */
  @Test
  void draftsAndDiscussionsOnChangedLinesStayLocal() throws Exception {
    fixture = new ServerFixture(root);
    fixture.commit("src/Main.java", MAIN, "Field");
    Project project = fixture.startConnected(true);
    Files.writeString(fixture.repo.toPath().resolve("src/Main.java"), "class Main {\n  int b;\n}\n");
    Editor editor = open(project, "src/Main.java");
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
    onEdt(() -> {
      udm.setDraftDiscussion("src/Main.java", editor.getDocument().getText(), new TextRange(0, 10), "Half written", null);
      udm.addDiscussion("src/Main.java", editor.getDocument().getText(), new TextRange(15, 21), "Why b?");
      udm.tryToCommitAllDiscussions();
      return null;
    });
    waitUntil("the file has a problem", () -> UpsourceBundle.message("file.changed.locally.problem").equals(udm.getProblem("src/Main.java")));
    waitUntil("draft and queued discussion shown", () -> shown(editor).size() == 2);
    assertTrue(shown(editor).stream().anyMatch(d -> d instanceof DraftDiscussion));
    assertTrue(shown(editor).stream().anyMatch(d -> d instanceof UncommittedFileDiscussion));
    assertEquals("Half written", udm.removeDraftDiscussion("src/Main.java").getText());
    assertEquals(List.of("src/Main.java"), udm.getRelativePaths());
  }
}
