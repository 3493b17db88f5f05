// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import icons.UpsourceIcons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Launcher;

import java.nio.file.Path;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 18: discussions on the server show as gutter markers on their lines in the open editor and follow the server's events. */
public class EditorDiscussionsBarProviderTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception {
    UpsourceGlobalSettings.getInstance().getState().setHideResolvedDiscussionsInEditor(false);
    fixture.stop();
  }

  public static Editor open(Project project, String path) throws Exception {
    return onEdt(() -> {
      Launcher.openFile(project, path);
      return FileEditorManager.getInstance(project).getSelectedTextEditor();
    });
  }

  public static UpsourceDiscussionsClient client(Project project) throws Exception {
    return ServerFixture.connector(project, false).getClient().getDiscussionsClient();
  }

  public static DiscussionInFile create(UpsourceDiscussionsClient client, String revisionId, int start, int end, String reviewId, String text) {
    DiscussionAnchor anchor = client.createAnchor();
    anchor.setRevisionId(revisionId);
    anchor.setFileId("/src/Main.java");
    anchor.setTextRange(new TextRange(start, end));
    return client.createDiscussion("demo", anchor, reviewId, text, e -> fail(e));
  }

  static Object icon(Editor editor, int line) {
    var highlighters = EditorDiscussionsBarProvider.getLineNumber2Highlighter(editor);
    RangeHighlighter h = highlighters == null ? null : highlighters.get(line);
    return h == null || h.getGutterIconRenderer() == null ? null : h.getGutterIconRenderer().getIcon();
  }

  @Test
  void markersFollowServerDiscussions() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/Main.java", "class Main {\n  int a;\n  int b;\n}\n", "Fields");
    Project project = fixture.startConnected(true);
    Editor editor = open(project, "src/Main.java");
    UpsourceDiscussionsClient client = client(project);
    DiscussionInFile first = create(client, head, 15, 21, null, "Why a?");
    create(client, head, 24, 30, null, "Why b?");
    waitUntil("markers on lines 2 and 3", () -> icon(editor, 1) == UpsourceIcons.DISCUSSION && icon(editor, 2) == UpsourceIcons.DISCUSSION);

    DiscussionAnchor resolved = first.copyAnchor();
    resolved.setResolved(true);
    client.updateDiscussion("demo", first.getDiscussionId(), resolved, e -> fail(e));
    waitUntil("line 2 resolved", () -> icon(editor, 1) == UpsourceIcons.DISCUSSION_RESOLVED);
    UpsourceGlobalSettings.getInstance().getState().setHideResolvedDiscussionsInEditor(true);
    DiscussionsManager.getInstance(project).reloadDiscussionsInActiveEditors();
    waitUntil("resolved one hidden", () -> icon(editor, 1) == null && icon(editor, 2) != null);
  }

  /** A discussion made at a revision shows at later revisions of its file, moved with the lines changed in between. */
  @Test
  void rangesMoveBetweenRevisions() throws Exception {
    fixture = new ServerFixture(root);
    String first = fixture.commit("src/Main.java", "class Main {\n  int a;\n  int b;\n}\n", "Fields");
    String second = fixture.commit("src/Main.java", "// top\nclass Main {\n  int a;\n  long b;\n}\n", "Comment, long b");
    fixture.startServer();
    fixture.acceptEula();
    Project project = fixture.startHost();
    ServerFixture.bind(project, fixture.server.getUrl());
    UpsourceDiscussionsClient client = client(project);
    create(client, first, 15, 21, null, "a");
    create(client, first, 24, 30, null, "b");
    DiscussionInFile later = create(client, second, 0, 6, null, "top");
    var atSecond = client.loadFileDiscussions("demo", second, "/src/Main.java", e -> fail(e));
    assertEquals(3, atSecond.size());
    assertEquals(new TextRange(22, 28), atSecond.get(0).getTextRange());
    assertEquals(new TextRange(29, 29), atSecond.get(1).getTextRange(), "a changed line goes to its change");
    assertEquals(second, atSecond.get(0).getRevisionId());
    var atFirst = client.loadFileDiscussions("demo", first, "/src/Main.java", e -> fail(e));
    assertEquals(2, atFirst.size(), "not the later one");
    assertEquals(new TextRange(15, 21), atFirst.get(0).getTextRange());
    assertEquals(0, atFirst.stream().filter(d -> d.getDiscussionId().equals(later.getDiscussionId())).count());
  }
}
