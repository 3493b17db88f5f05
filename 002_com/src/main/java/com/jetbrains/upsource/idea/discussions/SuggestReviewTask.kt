/*
 * run loads the reviews that contain one revision and keeps the first one that passes the panel's
 * membership check; applyResults passes that review, or null, to the callback.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.client.ReviewDescriptor
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

/**
 * Suggests the first review of the revision in which the current user takes part.
 */
internal class SuggestReviewTask(private val connector: UpsourceConnector,
                                                         private val projectId: String,
                                                         private val revisionId: String,
                                                         private val panel: NewDiscussionPanel,
                                                         private val callback: (ReviewDescriptor?) -> Unit) : SimpleTask() {
  private var review: ReviewDescriptor? = null

  override fun run() {
    val reviews = connector.client.reviewsClient.loadReviewsForRevisions(projectId, listOf(revisionId), LoggingThrowableConsumer(NewDiscussionPanel.LOG))
    // checkIfMyReview is called per review in order and stops at the first match; a null list
    // leaves review null.
    review = reviews?.firstOrNull { panel.checkIfMyReview(connector, projectId, it.reviewId) }
  }

  override fun applyResults() {
    callback(review)
  }
}
