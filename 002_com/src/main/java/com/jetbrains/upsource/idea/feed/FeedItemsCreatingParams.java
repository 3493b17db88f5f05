/*
 * Holds fixed options for creating feed items: a required feed context and three flags read
 * through getters, for the "you" pronoun, filtering items acted by me, and showing review titles
 * in notifications. All fields are final, so an instance cannot change after construction.
 */
package com.jetbrains.upsource.idea.feed;

import org.jetbrains.annotations.NotNull;

public class FeedItemsCreatingParams {

  @NotNull
  private final FeedContext myContext;
  private final boolean myUseYouPronoun;
  private final boolean myFilterActedByMe;
  private final boolean myShowReviewTitleInNotifications;

  public FeedItemsCreatingParams(@NotNull FeedContext context, boolean useYouPronoun, boolean filterActedByMe,
                                 boolean showReviewTitleInNotifications) {
    myContext = context;
    myUseYouPronoun = useYouPronoun;
    myFilterActedByMe = filterActedByMe;
    myShowReviewTitleInNotifications = showReviewTitleInNotifications;
  }

  /**
   * Shorthand for the given context with all three flags set to false.
   */
  public FeedItemsCreatingParams(@NotNull FeedContext context) {
    this(context, false, false, false);
  }

  @NotNull
  public FeedContext getContext() {
    return myContext;
  }

  public boolean isUseYouPronoun() {
    return myUseYouPronoun;
  }

  public boolean isFilterActedByMe() {
    return myFilterActedByMe;
  }

  public boolean isShowReviewTitleInNotifications() {
    return myShowReviewTitleInNotifications;
  }
}
