/*
 * Declares the data-context keys through which plugin actions obtain the current discussion UI,
 * review and feed UI.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.upsource.idea.discussions.details.DiscussionBaseUI;
import com.jetbrains.upsource.idea.feed.FeedUI;
import com.jetbrains.upsource.idea.reviews.Review;

/**
 * Common data keys Upsource plugin.
 */
public class UpsourceDataKeys {

  /**
   * Each key name string must be unique among the data keys registered in the IDE.
   */
  public static final DataKey<DiscussionBaseUI> DISCUSSION_BASE_UI_KEY = DataKey.create("UPSOURCE_DISCUSSION_BASE_UI");
  public static final DataKey<Review> REVIEW = DataKey.create("UPSOURCE_REVIEW");
  public static final DataKey<FeedUI> FEED_UI = DataKey.create("UPSOURCE_FEED_UI");

  private UpsourceDataKeys() {
  }
}
