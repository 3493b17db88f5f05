/*
 * A toolbar action that sets a participant state of REJECTED on the review through the details
 * panel's operations handler. update shows it only while the panel offers completion actions and
 * the review is not completed, and enables it only when there is a project and the integration is
 * not busy.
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

class RejectReviewAction(private val reviewDetailsPanel: ReviewDetailsPanel) : DumbAwareAction(UpsourceBundle.message("reject.review.action.title"),
                                                                                               UpsourceBundle.message("reject.review.action.description"), UpsourceIcons.RAISE_CONCERN) {
  override fun actionPerformed(e: AnActionEvent) {
    // Usage is recorded under COMPLETE_RESUME_REVIEW before the handler check, so it is counted
    // even when nothing is sent.
    StatisticsUtil.reportFeatureUsed(reviewDetailsPanel.project, StatisticsUtil.Feature.COMPLETE_RESUME_REVIEW)
    // Any handler other than LoadedReviewOperationsHandler makes the action return without doing
    // anything.
    val reviewOperationHandler = reviewDetailsPanel.reviewOperationHandler as? LoadedReviewOperationsHandler ?: return
    reviewOperationHandler.updateParticipant(reviewDetailsPanel.project, ReviewParticipantState.REJECTED)
  }

  override fun update(e: AnActionEvent) {
    val active = reviewDetailsPanel.isCompletedActionAvailable() && !reviewDetailsPanel.isReviewCompleted()
    e.presentation.isVisible = active
    val project = e.project
    e.presentation.isEnabled = active && project != null && !Util.isUpsourceIntegrationBusy(project)
  }
}
