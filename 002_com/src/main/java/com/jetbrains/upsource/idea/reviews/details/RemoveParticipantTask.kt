/*
 * Task whose only work is to forward the panel's project, the connector, the role and the user id
 * to the review operation handler's removeParticipant; no step after run is overridden here.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.SimpleTask

/**
 * Removes one participant with the given role through the panel's review handler, run as a task.
 */
class RemoveParticipantTask(private val reviewDetailsPanel: ReviewDetailsPanel, private val connector: UpsourceConnector, private val role: ReviewParticipantRole, private val userId: String) : SimpleTask() {
  override fun run() {
    reviewDetailsPanel.reviewOperationHandler.removeParticipant(reviewDetailsPanel.project, connector, role, userId)
  }
}
