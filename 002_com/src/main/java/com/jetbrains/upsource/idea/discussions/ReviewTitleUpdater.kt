/*
 * SimpleUpdaterWithoutParams for the new-discussion panel that reloads its review title and
 * finishes by running runAfter.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams

internal class ReviewTitleUpdater(private val panel: NewDiscussionPanel) : SimpleUpdaterWithoutParams(panel, panel) {
  override fun performUpdate(runAfter: Runnable) {
    panel.reloadReviewTitle { runAfter.run() }
  }
}
