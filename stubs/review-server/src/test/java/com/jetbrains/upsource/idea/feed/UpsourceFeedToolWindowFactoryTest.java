// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.feed;

import com.intellij.ide.DataManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewParticipantState;
import com.jetbrains.upsource.idea.client.UpsourceReviewsClient;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 27: the News Feed shows the project's feed under the project's name, and changes on the server appear in it without a reload. */
class UpsourceFeedToolWindowFactoryTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** The text of the tool window's items, laid out as when shown (the feed lists its items after a layout). */
  static String shown(ToolWindow window) {
    window.getComponent().validate();
    return text(window.getComponent());
  }

  private ToolWindow feed() throws Exception {
    return onEdt(() -> {
      ToolWindow window = ToolWindowManager.getInstance(f.project).getToolWindow("News Feed");
      window.activate(null);
      window.getComponent().addNotify();
      return window;
    });
  }

  /** The text shown in the component's tree. */
  static String text(Component c) {
    StringBuilder text = new StringBuilder();
    try {
      if (c instanceof JTextComponent) text.append(((JTextComponent)c).getDocument().getText(0, ((JTextComponent)c).getDocument().getLength()));
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    if (c instanceof JLabel) text.append(((JLabel)c).getText());
    if (c instanceof Container) for (Component child : ((Container)c).getComponents()) text.append(' ').append(text(child));
    return text.toString().replaceAll("\\s+", " ");
  }

  private void addReviewers(String review, int from, int count) {
    UpsourceReviewsClient reviews = f.reviews();
    for (int i = from; i < from + count; i++) reviews.addParticipant("demo", review, "user" + i, ReviewParticipantRole.REVIEWER, FAIL);
  }

  @Test
  void showsTheFeedAndItsChanges() throws Exception {
    f = new ReviewsFixture(root);
    String review = f.create("Add Util", f.commits.get(1));
    ToolWindow window = feed();
    waitUntil("the feed shows the review", () -> shown(window).contains("alice created review " + review));
    waitUntil("the title names the project", () -> window.getTitle().equals("News Feed: demo"));
    int[] next = {0};
    ReviewsFixture.untilSeen("the new reviewer is in the feed", () -> {
      addReviewers(review, next[0]++, 1);
      return null;
    }, () -> shown(window).contains(" to review " + review + " as reviewer"));
  }

  /** What each kind of item says, newest first, and "more" loading the next page of 20. */
  @Test
  void itemsOfEachKindAndPages() throws Exception {
    f = new ReviewsFixture(root);
    String review = f.create("Add Util", f.commits.get(1));
    UpsourceReviewsClient reviews = f.reviews();
    reviews.closeOrOpenReview("demo", review, false, FAIL);
    reviews.removeRevisionsFromReview("demo", review, List.of(f.commits.get(1)), FAIL);
    reviews.updateParticipant("demo", review, ReviewParticipantState.ACCEPTED, FAIL);
    addReviewers(review, 0, 18);
    reviews.removeParticipant("demo", review, "user0", ReviewParticipantRole.REVIEWER, FAIL);
    ToolWindow window = feed();
    waitUntil("a page of the feed is shown", () -> shown(window).contains("Show more"));
    String page = onEdt(() -> shown(window));
    assertTrue(page.indexOf("alice removed user0 from review " + review) < page.indexOf("alice added user17 to review " + review + " as reviewer"), page);
    assertTrue(!page.contains("created review"), page);

    JTextComponent item = ReviewsFixture.find(window.getComponent(), JTextComponent.class);
    onEdt(() -> {
      MoreFeedItem.INSTANCE.actionPerformed(UpsourceDataKeys.FEED_UI.getData(DataManager.getInstance().getDataContext(item)));
      return null;
    });
    waitUntil("the next page is shown", () -> !shown(window).contains("Show more"));
    String all = onEdt(() -> shown(window));
    for (String said : List.of("alice created review " + review, "alice closed the review", "alice removed revision", "accepted")) {
      assertTrue(all.contains(said), said + " in " + all);
    }
  }
}
