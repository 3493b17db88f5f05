/*
 * Singleton feed item type used to mark notification entries.
 */
package com.jetbrains.upsource.idea.feed;

public class NotificationFeedItemType extends FeedItemType {
  public static final NotificationFeedItemType INSTANCE = new NotificationFeedItemType();
}
