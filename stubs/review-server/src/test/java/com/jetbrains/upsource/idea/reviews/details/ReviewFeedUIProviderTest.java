// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.reviews.details;

import com.intellij.ide.DataManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.UpsourceToolWindowFactory;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.discussions.details.EditCommentPanel;
import com.jetbrains.upsource.idea.feed.NewFeedDiscussionAction;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import com.jetbrains.upsource.idea.util.PositionSavingScrollPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.nio.file.Path;
import javax.swing.AbstractButton;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.find;

/** Job 11: a review's feed in its three modes (all, discussions, unresolved discussions), and a new discussion started from it. */
class ReviewFeedUIProviderTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  /** The number of items the review's feed shows. */
  private static int shown(ReviewDetailsPanel panel) {
    PositionSavingScrollPane feed = find(panel, PositionSavingScrollPane.class);
    return feed == null ? -1 : UpsourceDataKeys.FEED_UI.getData(DataManager.getInstance().getDataContext(feed.getViewport().getView())).getItemsCount();
  }

  /** The feed's editor of a new discussion (the discussions' own editors are hidden). */
  private static EditCommentPanel editor(ReviewDetailsPanel panel) {
    return ReviewsFixture.findAll(panel, EditCommentPanel.class).stream().filter(EditCommentPanel::isVisible).findFirst().orElse(null);
  }

  /** Opens the review's tab with the feed shown in the mode last chosen (the plug-in keeps it application-wide). */
  private ReviewDetailsPanel open(String reviewId, ReviewFeedBrowsingMode mode) throws Exception {
    onEdt(() -> {
      UpsourceToolWindowFactory.closeReviewDetailsTabs(f.project, review -> true);
      PropertiesComponent.getInstance().setValue("UPSOURCE_REVIEW_FEED_MODE", mode.name());
      return null;
    });
    ReviewDetailsPanel panel = f.open(reviewId);
    onEdt(() -> {
      panel.setReviewFeedVisible(true);
      return null;
    });
    return panel;
  }

  @Test
  void showsTheFeedInThreeModesAndStartsADiscussion() throws Exception {
    f = new ReviewsFixture(root);
    String id = f.create("Add Util", f.commits.get(1));
    UpsourceDiscussionsClient discussions = f.connector.getClient().getDiscussionsClient();
    discussions.createDiscussion("demo", discussions.createAnchor(), id, "Is Util needed?", FAIL);
    String resolved = discussions.createDiscussion("demo", discussions.createAnchor(), id, "Rename it", FAIL).getDiscussionId();
    DiscussionAnchor anchor = discussions.createAnchor();
    anchor.setResolved(true);
    discussions.updateDiscussion("demo", resolved, anchor, FAIL);

    ReviewDetailsPanel all = open(id, ReviewFeedBrowsingMode.ALL);
    waitUntil("the feed shows the review's creation and both discussions", () -> shown(all) == 3);
    ReviewDetailsPanel discussionsOnly = open(id, ReviewFeedBrowsingMode.DISCUSSIONS);
    waitUntil("the feed shows both discussions", () -> shown(discussionsOnly) == 2);
    ReviewDetailsPanel panel = open(id, ReviewFeedBrowsingMode.UNRESOLVED_DISCUSSIONS);
    waitUntil("the feed shows the unresolved discussion", () -> shown(panel) == 1);

    // the feed toolbar's action, as the review's feed makes it, once the tab is in the tool window
    waitUntil("the tab is shown", () -> CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(panel)) != null);
    // performed once the action is enabled: it is not while the plug-in's connection is busy
    waitUntil("the new discussion's editor is shown", () -> {
      Component view = find(panel, PositionSavingScrollPane.class).getViewport().getView();
      if (editor(panel) == null) {
        AnAction.perform(new NewFeedDiscussionAction(UpsourceDataKeys.FEED_UI.getData(DataManager.getInstance().getDataContext(view))) {
          @Override
          protected String getReviewId() { return id; }
        }, view, "unknown", null);
      }
      return editor(panel) != null;
    });
    onEdt(() -> {
      EditCommentPanel editor = editor(panel);
      editor.setText("Add a test?");
      for (AbstractButton button : ReviewsFixture.findAll(editor, AbstractButton.class)) if ("OK".equals(button.getText())) button.doClick();
      return null;
    });
    waitUntil("the editor is closed once the discussion is created", () -> editor(panel) == null);
    ReviewDetailsPanel reopened = open(id, ReviewFeedBrowsingMode.UNRESOLVED_DISCUSSIONS);
    waitUntil("the feed shows the new discussion", () -> shown(reopened) == 2);
  }
}
