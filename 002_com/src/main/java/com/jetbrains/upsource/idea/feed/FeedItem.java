/*
 * Abstract base for entries in the feed: subclasses supply a type, an identity and the UI
 * component built for a project and feed view. The event id defaults to the item's identity.
 * Notifications and avatars are opt-in. By default an item has no notification type, builds no
 * notification UI and reports no avatar URLs, so subclasses override these methods when they take
 * part.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.feed.notifications.FeedItemNotificationUI;
import com.jetbrains.upsource.idea.feed.notifications.NotificationComponent;
import com.jetbrains.upsource.idea.feed.notifications.NotificationType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FeedItem {
  @NotNull
  public abstract FeedItemType getType();

  @NotNull
  public abstract Object getId();

  @NotNull
  public Object getEventId() {
    return getId();
  }

  @NotNull
  public abstract FeedItemUI createUI(@NotNull Project project, @NotNull FeedUI feedUI);

  @Nullable
  public NotificationType getNotificationType() { return null; }

  @Nullable
  public FeedItemNotificationUI createNotificationUI(@NotNull Disposable parentDisposable,
                                             @NotNull Project project,
                                             @NotNull NotificationComponent mainComponent) { return null; }

  @NotNull
  public Set<String> getAvatarUrls() {
    return Collections.emptySet();
  }

  @Nullable
  public String getAvatarUrlForNotification() {
    return null;
  }
}
