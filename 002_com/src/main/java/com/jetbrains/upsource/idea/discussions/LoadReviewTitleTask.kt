/*
 * Loads a review's title in run, then in applyResults hands it to the new-discussion panel and
 * calls runAfter. Load errors go to a LoggingThrowableConsumer on NewDiscussionPanel.LOG.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

internal class LoadReviewTitleTask(private val connector: UpsourceConnector,
                                                             private val projectId: String,
                                                             private val reviewId: String,
                                                             private val panel: NewDiscussionPanel,
                                                             private val runAfter: () -> Unit) : SimpleTask() {
  /**
   * Null when the details could not be loaded or have no title.
   */
  private var title: String? = null

  override fun run() {
    title = connector.client.reviewsClient.loadReviewDetails(projectId, reviewId, LoggingThrowableConsumer(NewDiscussionPanel.LOG))?.title
  }

  override fun applyResults() {
    // An unknown id shows no title.
    panel.setReviewTitle(title ?: "", reviewId)
    runAfter()
  }
}
