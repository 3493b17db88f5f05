/*
 * Feed provider that forwards its busy state to the details panel. Each call writes the feed flag
 * and then asks the shared progress icon to recheck, so the icon stays visible after the feed
 * finishes while the changes list is still loading.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler

/**
 * Review feed that reports its loading state to the owning panel instead of showing its own
 * indicator.
 */
class ReviewDetailsFeedUIProvider(review: Review, private val detailsPanel: ReviewDetailsPanel, project: Project, handler: ReviewOperationsHandler) :
  ReviewFeedUIProvider(project, review, handler) {

  override fun updateProgressIndicator(showProgress: Boolean) {
    // ReviewFeedUIProvider's constructor calls this before the panel is assigned.
    @Suppress("SENSELESS_COMPARISON") if (detailsPanel == null) return
    // Only the feed flag is set here; the changes panel keeps its own flag for the same shared
    // icon.
    detailsPanel.feedPanelProgress = showProgress
    detailsPanel.progressIcon.update()
  }
}
