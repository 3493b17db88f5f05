/*
 * Receives SuggestReviewTask's result and clears the panel's in-progress flag first. It then fills
 * or clears the review field, refreshes it and moves focus to it.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.client.ReviewDescriptor

/**
 * Ends the review suggestion: the suggested review fills the field, or the loading text is cleared
 * when there is none.
 */
internal class SuggestedReviewCallback(private val panel: NewDiscussionPanel) : (ReviewDescriptor?) -> Unit {
  override fun invoke(review: ReviewDescriptor?) {
    panel.reviewSuggestingInProgress = false
    if (review != null) {
      // A review without a title still fills in its id, with an empty title.
      panel.setReviewIdAndTitle(review.reviewId, review.title ?: "")
    }
    else {
      panel.setReviewIdAndTitle("", "")
    }
    panel.updateReviewTextComponent()
    panel.focusReviewTextField()
  }
}
