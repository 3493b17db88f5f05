/*
 * Close-or-reopen action for the details view, with its review supplied by a provider function.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.reviews.CloseOrReopenReviewActionBase
import com.jetbrains.upsource.idea.reviews.LoadedReviewOperationsHandler
import com.jetbrains.upsource.idea.reviews.Review

class CloseOrReopenReviewAction(
  override val reviewOperationsHandler: LoadedReviewOperationsHandler,
  private val provideReview: () -> Review
) : CloseOrReopenReviewActionBase() {
  /**
   * Calls provideReview on every read, so the action sees the provider's current review.
   */
  override val review: Review get() = provideReview()
}
