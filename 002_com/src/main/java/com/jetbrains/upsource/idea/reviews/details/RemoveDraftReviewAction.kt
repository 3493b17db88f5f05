/*
 * An action that deletes the panel's review from UncommittedReviewsManager, looked up by the
 * review id.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager

import icons.UpsourceIcons

class RemoveDraftReviewAction(private val reviewDetailsPanel: ReviewDetailsPanel) : DumbAwareAction(UpsourceBundle.message("remove.review.action.title"),
                                                                                                    UpsourceBundle.message("remove.draft.review.action.description"), UpsourceIcons.REMOVE) {
  override fun actionPerformed(e: AnActionEvent) {
    // If getInstance returns null for this project, the safe call skips the removal, so nothing
    // happens.
    UncommittedReviewsManager.getInstance(reviewDetailsPanel.project)?.removeReview(reviewDetailsPanel.review.id)
  }
}
