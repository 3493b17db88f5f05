/*
 * Deferred step run once revisions for a review have been fetched. It carries the result, the
 * branch hint and the problem text so they can be set on the changes panel together.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.util.Pair
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

/**
 * Applies loaded revisions to the panel: caches them, fills the table and the labels, then has
 * their builds loaded.
 */
internal class ApplyLoadedRevisionsCallback(
  private val panel: ReviewChangesPanel,
  private val revisions: List<VcsRevisionInfo>?,
  private val showProgress: Pair<Boolean, Boolean>,
  private val branchHint: String?,
  private val problem: String?,
  private val runAfter: Runnable
) : () -> Unit {
  override fun invoke() {
    // A null list is not cached, so the previous cached value stays, but null is still passed to
    // updateCommitsList.
    if (revisions != null) {
      cacheValue(panel.project, panel.review.id, ReviewChangesPanel.REVISIONS_CACHE_KEY, revisions)
    }
    // Stored before the label updates, which take no arguments and so must read these values from
    // the panel.
    panel.branchHint = branchHint
    panel.problem = problem
    panel.updateCommitsList(revisions)
    panel.updateBranchInfoLabel()
    panel.updateProblemLabel()
    // Only the second flag of showProgress controls the table's loading indicator here.
    if (showProgress.second) {
      panel.revisionsTableLoadingDecorator.stopLoading()
    }
    // Builds are requested only after the new commit list is in place.
    panel.buildsUpdater.requestUpdating()
    runAfter.run()
  }
}
