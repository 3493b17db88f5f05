// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.ServerFixture;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.ReadStatus;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.discussions.details.DiscussionDetailsFixture;
import com.jetbrains.upsource.idea.discussions.details.CreateAndAddLabelTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.output;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.create;
import static com.jetbrains.upsource.idea.discussions.EditorDiscussionsBarProviderTest.open;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 20: a thread worked on through the plug-in's discussion: reply, edit, delete, resolve, label, reaction, star, read, browser link (from the popup's toolbar at its default width). */
class LoadedDiscussionTest {
  @TempDir
  Path root;
  private ServerFixture fixture;

  @AfterEach
  void stop() throws Exception { fixture.stop(); }

  private static LoadedDiscussion reload(Project project, LoadedDiscussion discussion) throws Exception {
    CompletableFuture<Discussion> result = new CompletableFuture<>();
    onEdt(() -> {
      discussion.reload(project, result::complete);
      return null;
    });
    return (LoadedDiscussion)result.get(10, TimeUnit.SECONDS);
  }

  /** Reloads the discussion (as its popup does) until the condition holds, for up to ten seconds. */
  private static LoadedDiscussion reloadUntil(Project project, LoadedDiscussion d, Predicate<LoadedDiscussion> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
      LoadedDiscussion now = reload(project, d);
      if (condition.test(now)) return now;
      if (System.currentTimeMillis() > end) return fail("Timed out: " + now.getDiscussionInFile());
    }
  }

  /** The items of the menu of the toolbar's chevron, if it is shown. */
  private static Map<String, JMenuItem> chevron(Component popup) {
    Map<String, JMenuItem> items = new HashMap<>();
    for (JButton button : findAll(popup, JButton.class)) {
      if (!"»".equals(button.getText()) || !button.isVisible()) continue;
      for (Component item : button.getComponentPopupMenu().getComponents()) items.put(((JMenuItem)item).getText(), (JMenuItem)item);
    }
    return items;
  }

  @Test
  void threadIsWorkedOn() throws Exception {
    fixture = new ServerFixture(root);
    String head = fixture.commit("src/Main.java", "class Main {\n  int a;\n}\n", "Field");
    Project project = fixture.startConnected(true);
    UpsourceConnector connector = ServerFixture.connector(project, false);
    DiscussionInFile created = create(connector.getClient().getDiscussionsClient(), head, 15, 21, null, "Why a?");
    LoadedDiscussion d = new LoadedDiscussion(created, DiscussionsManager.getUserInfosForDiscussions(project, connector, List.of(created)));
    LoadedComment first = d.getCommentsList().get(0);
    assertEquals("alice", first.getAuthor());

    CompletableFuture<Void> replied = new CompletableFuture<>();
    onEdt(() -> {
      d.performReply(project, first.getCommentId(), "It counts", () -> replied.complete(null));
      return null;
    });
    replied.get(10, TimeUnit.SECONDS);
    LoadedDiscussion r = reload(project, d);
    LoadedComment reply = r.getCommentsList().get(1);
    onEdt(() -> {
      reply.performEdit(project, "It counts lines", () -> {});
      first.toggleReaction(project, "thumbs-up", true);
      r.performResolve(project, true);
      DiscussionsUtil.updateDiscussionFlag(project, r.getDiscussionId(), DiscussionFlag.STAR, true, false);
      DiscussionsUtil.updateDiscussionFlag(project, r.getDiscussionId(), DiscussionFlag.READ_UNREAD, false, false);
      return null;
    });
    new CreateAndAddLabelTask(connector, "demo", "perf", "3", project, r.getDiscussionId()).run();
    LoadedDiscussion now = reloadUntil(project, r, n -> n.isResolved() && n.getDiscussionInFile().getStar() && n.getLabels().size() == 1
                                                        && n.getCommentsList().get(1).getText().equals("It counts lines")
                                                        && n.getDiscussionInFile().getRead() == ReadStatus.MANUALLY_UNREAD
                                                        && n.getCommentsList().get(0).getReactions().iterator().next().getReactedByMe());
    assertEquals("perf", now.getLabels().get(0).getName());

    // its popup at the default width (250 px), displayable so it is laid out and its toolbar updated as when shown: the toolbar's
    // last buttons are behind its chevron
    Editor editor = open(project, "src/Main.java");
    CompletableFuture<Void> loaded = new CompletableFuture<>();
    JComponent popup = onEdt(() -> DiscussionDetailsFixture.popup(project, editor, new TextRange(15, 21), now, () -> loaded.complete(null)).getContent());
    loaded.get(10, TimeUnit.SECONDS);
    onEdt(() -> {
      popup.addNotify();
      popup.setSize(250, 400);
      return null;
    });
    waitUntil("Labels is enabled behind the chevron", () -> {
      popup.validate();
      JMenuItem labels = chevron(popup).get(UpsourceBundle.message("manage.discussion.labels.action.title"));
      return labels != null && labels.isEnabled();
    });
    String printed = output(() -> onEdt(() -> {
      JMenuItem openInBrowser = chevron(popup).get(UpsourceBundle.message("open.in.browser.action.title"));
      popup.removeNotify(); // no longer "shown" (nor updated): headless, a click's point on the screen cannot be had
      openInBrowser.doClick();
      return null;
    }));
    assertTrue(printed.contains("Browser: " + fixture.server.getUrl() + "demo/comment/" + reply.getCommentId()), printed);
    onEdt(() -> {
      reply.performRemove(project);
      return null;
    });
    reloadUntil(project, r, n -> n.getCommentsCount() == 1);
  }
}
