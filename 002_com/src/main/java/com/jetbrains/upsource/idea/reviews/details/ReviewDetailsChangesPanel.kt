/*
 * Routes the changes list's busy state into the details panel. Each call stores it in the panel's
 * changes flag and has the shared progress icon recheck whether to show; the icon shows while that
 * flag, the feed flag or the participants flag is set.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.reviews.Review
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler

/**
 * Changes list of a review that reports its loading state to the owning panel instead of showing
 * its own indicator.
 */
class ReviewDetailsChangesPanel(review: Review, private val panel: ReviewDetailsPanel, project: Project, handler: ReviewOperationsHandler) :
  ReviewChangesPanel(project, handler, review) {

  override fun updateProgressIndicator(showProgress: Boolean) {
    // ReviewChangesPanel's constructor calls this before the panel is assigned.
    @Suppress("SENSELESS_COMPARISON") if (panel == null) return
    // The panel keeps a separate flag per child, so the shared icon can stay visible while either
    // one is loading.
    panel.changesPanelProgress = showProgress
    panel.progressIcon.update()
  }
}
