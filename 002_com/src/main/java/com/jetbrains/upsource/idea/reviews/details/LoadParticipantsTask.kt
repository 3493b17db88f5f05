/*
 * Carries two loaded values from run to applyResults through its own fields, so applyResults only
 * sees what the preceding run stored. The review and project are read from the panel when loading
 * starts. Errors in the current-user lookup are reported through a notifying consumer bound to the
 * panel's project and log.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.client.CurrentUserInfo
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

/**
 * Loads participants and the current user in run(), then hands both to the panel in
 * applyResults().
 */
internal class LoadParticipantsTask(
  private val panel: ReviewDetailsPanel,
  private val connector: UpsourceConnector,
  private val updater: ReviewDetailsPanel.MyParticipantsUpdater,
  private val runAfter: Runnable
) : SimpleTask() {

  /**
   * Only used to decide the admin flag through the updater.
   */
  private var currentUserInfo: CurrentUserInfo? = null
  private var participants: Map<ReviewParticipantRole, List<FullUserInfo>>? = null

  override fun run() {
    // Either result may stay null if loading fails; applyResults passes them on unchanged.
    participants = panel.review.loadParticipantInfos(panel.project, connector)
    currentUserInfo = connector.getCurrentUserInfo(NotifyingThrowableConsumer(panel.project, ReviewDetailsPanel.LOG))
  }

  override fun applyResults() {
    // The admin flag is set before updateParticipants, so the rebuilt participant list can already
    // use it.
    panel.isProjectAdmin = updater.isProjectAdmin(currentUserInfo)
    // Receives the role-to-users map exactly as the review returned it.
    panel.updateParticipants(participants)
    // Runs only after the panel is updated, so the callback sees the new participants.
    runAfter.run()
  }
}
