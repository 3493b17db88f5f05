/*
 * Holds everything the panel's merge-request check needs, fixed at construction, so the check can
 * be passed around as a plain () -> Unit and run later. The work itself is done by
 * ReviewDetailsPanel.checkMergeRequestMergeable.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.client.UpsourceConnector

/**
 * Deferred call that checks whether a merge request on the given branch can be merged.
 */
internal class CheckMergeRequestMergeableCallback(
  private val panel: ReviewDetailsPanel,
  private val controller: ReviewDetailsPanel.MyMergePullOrMergeRequestActionController,
  private val connector: UpsourceConnector,
  private val projectId: String,
  private val branch: String
) : Function0<Unit> {

  override fun invoke() {
    panel.checkMergeRequestMergeable(controller, connector, projectId, branch)
  }
}
