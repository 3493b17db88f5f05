// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.feed.notifications;

import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static com.jetbrains.upsource.idea.HostFixture.onEdt;
import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 28: a new feed event is unread for the status indicator until it is viewed (popups need a screen: the indicator is off here). */
class IdeNotificationsManagerTest {
  @TempDir
  Path root;
  private ReviewsFixture f;

  @AfterEach
  void stop() throws Exception { f.stop(); }

  @Test
  void newEventIsUnreadUntilViewed() throws Exception {
    f = new ReviewsFixture(root);
    onEdt(() -> {
      UpsourceGlobalSettings.getInstance().getState().setShowIndicator(false);
      return null;
    });
    String review = f.create("Add Util", f.commits.get(1));
    IdeNotificationsManager manager = IdeNotificationsManager.getInstance(f.project);
    AtomicInteger changes = new AtomicInteger();
    onEdt(() -> {
      manager.addUnreadItemsChangedListener(changes::incrementAndGet, f.project);
      return null;
    });
    // the server's feed item ids are the review's id and the step of its history (1: the first reviewer added); the manager subscribes
    // in the background and handles what comes two seconds after the last event, so a reviewer is added until one is seen
    int[] next = {0};
    BooleanSupplier unread = () -> !manager.isNotificationFeedItemViewed(review + "/" + next[0]);
    for (int tries = 0; tries < 2 && !onEdt(unread::getAsBoolean); tries++) {
      f.reviews().addParticipant("demo", review, "user" + next[0]++, ReviewParticipantRole.REVIEWER, FAIL);
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !onEdt(unread::getAsBoolean); ) Thread.sleep(50);
    }
    waitUntil("the new reviewer is unread", unread);
    int before = changes.get();
    onEdt(() -> {
      manager.viewNotificationFeedItems(List.of(review + "/" + next[0]));
      return null;
    });
    waitUntil("the item is viewed", () -> manager.isNotificationFeedItemViewed(review + "/" + next[0]));
    assertTrue(changes.get() > before);
  }
}
