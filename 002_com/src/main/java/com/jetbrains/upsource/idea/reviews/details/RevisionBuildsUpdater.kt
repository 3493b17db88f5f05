/*
 * Each update takes the Upsource ids of the panel's revisions, skipping revisions that have none.
 * It swaps the subscription only when that id list has changed, then loads builds under the
 * current revisionsDisposable before calling runAfter.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.util.Disposer
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams

/**
 * Loads the build statuses of the review's revisions into the table model, and reloads them when
 * the server reports a change. The subscription lives in revisionsDisposable until the revisions
 * change.
 */
internal class RevisionBuildsUpdater(private val panel: ReviewChangesPanel) : SimpleUpdaterWithoutParams(panel, panel) {
  /**
   * Null at first, so the first update always subscribes.
   */
  private var subscribedIds: List<String>? = null

  override fun performUpdate(runAfter: Runnable) {
    val ids = panel.allRevisions.mapNotNull { it.upsourceRevisionId }
    // List equality: the same ids in the same order keep the subscription, and any reordering
    // renews it.
    if (ids != subscribedIds) {
      panel.revisionsDisposable?.let { Disposer.dispose(it) }
      val disposable = Disposer.newDisposable()
      Disposer.register(panel, disposable)
      panel.revisionsDisposable = disposable
      subscribedIds = ids
      panel.reviewOperationHandler.subscribeToBuildStatusesChanges(panel.project, ids, Runnable { requestUpdating() }, disposable)
    }
    panel.reviewOperationHandler.loadBuildStatuses(panel.project, ids, { builds ->
      panel.revisionsTableModel.setBuilds(builds ?: emptyMap())
      runAfter.run()
    }, panel.revisionsDisposable)
  }
}
