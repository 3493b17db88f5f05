/*
 * Navigates from the revision selected in a review to its commit in a local VCS log. The same
 * handler lookup serves both update, which hides the action when no handler is returned, and
 * actionPerformed, which runs it. A handler exists only with a project, a selected revision and at
 * least one VCS root whose support offers commit navigation. Running it looks the revision up
 * locally under progress, then either reports an error or hands the commit id to the navigation
 * handler.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.CommonBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil
import com.jetbrains.upsource.idea.vcs.VcsCacheManager

class ShowReviewRevisionInVcsLogAction(private val reviewChangesPanel: ReviewChangesPanel) : DumbAwareAction(
  UpsourceBundle.message("show.revision.in.vcs.log.text"),
  UpsourceBundle.message("show.revision.in.vcs.log.description"),
  null
) {
  override fun actionPerformed(e: AnActionEvent) {
    getHandler(e)?.invoke()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(getHandler(e) != null)
  }

  private fun getHandler(e: AnActionEvent): (() -> Unit)? {
    val project = e.project ?: return null
    val revision = reviewChangesPanel.selectedRevision ?: return null

    // Only available if at least one VCS root supports navigating to a commit
    VcsCacheManager.getForAllRoots(project).values
      .map { it.vcsSupport }
      .firstOrNull { it.navigateToCommitHandler != null } ?: return null

    // The root that holds the revision can differ from the root found above, so a missing
    // navigation handler is still checked and reported below.
    return {
      VcsCacheManager.findRevisionLocallyUnderProgress(project, revision.vcsRevisionId, ProgressMode.DEAF) {
        val vcsSupport = it?.second

        val navImpl = vcsSupport?.navigateToCommitHandler

        when {
          // Null support is reported as a revision that cannot be loaded locally, in an error
          // dialog with the shortened commit id.
          vcsSupport == null -> Messages.showErrorDialog(
            project,
            UpsourceBundle.message("cannot.load.local.revision.error", UpsourceRevisionsUtil.shortenCommitId(revision.commitId)),
            CommonBundle.getErrorTitle()
          )

          // A root without commit navigation gets an error notification instead, with the VCS
          // display name capitalized, e.g. "git" becomes "Git".
          navImpl == null -> Util.reportNotification(
            project,
            "VCS Error",
            UpsourceBundle.message("feature.not.supported.error",
                                   UpsourceBundle.message("show.revision.in.vcs.log.text"),
                                   StringUtil.capitalize(vcsSupport.displayName)),
            NotificationType.ERROR
          )

          else -> navImpl.consume(revision.commitId)
        }
      }
    }
  }
}
