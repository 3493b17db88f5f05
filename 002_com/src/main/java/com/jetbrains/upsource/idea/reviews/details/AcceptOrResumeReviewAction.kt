/*
 * Lets the user accept the review shown in a ReviewDetailsPanel, or resume it once completed, by
 * changing their participant state. update() takes visibility from the panel and swaps label,
 * description and icon on isReviewCompleted(), which actionPerformed re-reads at click time.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.ReviewParticipantState
import com.jetbrains.upsource.idea.reviews.LoadedReviewOperationsHandler
import com.jetbrains.upsource.idea.util.StatisticsUtil
import com.jetbrains.upsource.idea.util.Util
import icons.UpsourceIcons

class AcceptOrResumeReviewAction(private val reviewDetailsPanel: ReviewDetailsPanel) : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = reviewDetailsPanel.project
    StatisticsUtil.reportFeatureUsed(project, StatisticsUtil.Feature.COMPLETE_RESUME_REVIEW)
    val reviewOperationHandler = reviewDetailsPanel.reviewOperationHandler
    // Only a loaded-review handler can change participant state; with any other handler the click
    // is still counted in statistics but changes nothing.
    if (reviewOperationHandler is LoadedReviewOperationsHandler) {
      // Accepting an open review, or reverting to "read" to resume a completed one
      val newState = if (!reviewDetailsPanel.isReviewCompleted()) ReviewParticipantState.ACCEPTED else ReviewParticipantState.READ
      reviewOperationHandler.updateParticipant(project, newState)
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = reviewDetailsPanel.isCompletedActionAvailable()
    // The && order means e.project!! runs only after the null check, so a missing project simply
    // disables the action.
    e.presentation.isEnabled = e.presentation.isVisible && e.project != null && !Util.isUpsourceIntegrationBusy(e.project!!)
    val completed = reviewDetailsPanel.isReviewCompleted()

    e.presentation.text = if (completed) UpsourceBundle.message("resume.review.action.title") else UpsourceBundle.message("accept.review.action.title")
    e.presentation.description = if (completed) UpsourceBundle.message("resume.review.action.description") else UpsourceBundle.message("accept.review.action.description")
    e.presentation.icon = if (completed) UpsourceIcons.REOPEN else UpsourceIcons.ACCEPT_CHANGES
  }
}
