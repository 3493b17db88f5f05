/*
 * Fetches the review's pull requests into each root whose VCS support is a DvcsSupport, then
 * passes one success flag to the callback. run does the fetching and records the outcome, and
 * applyResults reads the flag that run left.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import com.jetbrains.upsource.idea.vcs.support.DvcsSupport
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId

internal class CheckoutRevisionOfReviewActionBaseFetchTask(
  private val base: CheckoutRevisionOfReviewActionBase,
  private val projectId: String,
  private val connector: UpsourceConnector,
  private val revIds: Iterable<VcsRevisionId>,
  private val project: Project,
  private val callback: (Boolean) -> Unit
) : SimpleTask() {
  /**
   * Starts true, so roots without DvcsSupport, or no roots at all, count as success.
   */
  private var success = true

  override fun run() {
    val pullRequests = base.computePullRequests(projectId, connector, revIds)
    for (vcsCache in VcsCacheManager.getForAllRoots(project).values) {
      val vcsSupport = vcsCache.vcsSupport
      if (vcsSupport is DvcsSupport) {
        if (!vcsSupport.fetch(pullRequests)) {
          // The first failed fetch ends the loop, and later roots are not fetched.
          success = false
          return
        }
        ProgressManager.checkCanceled()
      }
    }
  }

  override fun applyResults() {
    callback(success)
  }
}
