/*
 * Action, usable while the IDE is indexing, that removes one participant, fixed at construction by
 * role and user id, from the review details panel.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.client.ReviewParticipantRole

class RemoveParticipantAction(
  private val panel: ReviewDetailsPanel,
  private val role: ReviewParticipantRole,
  private val userId: String,
  text: String
) : DumbAwareAction(text) {

  override fun actionPerformed(e: AnActionEvent) {
    // All removal work is delegated to the panel; the action keeps no state of its own.
    panel.removeParticipantUnderProgress(role, userId)
  }
}
