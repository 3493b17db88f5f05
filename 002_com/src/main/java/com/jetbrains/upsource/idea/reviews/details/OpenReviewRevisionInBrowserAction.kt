/*
 * Action that opens the revision selected in the review changes panel in the browser. The
 * enablement check and the click handler both go through checkEnabled. It needs a selected
 * revision and a non-empty Upsource project id from the project settings. The click passes a
 * consumer that receives the revision and the id, while the enablement check passes none.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.upsource.idea.OpenInBrowserActionBase
import com.jetbrains.upsource.idea.OpenRevisionInBrowserAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo

class OpenReviewRevisionInBrowserAction(
    private val reviewChangesPanel: ReviewChangesPanel
) : OpenInBrowserActionBase(UpsourceBundle.message("revision.open.in.browser.action.description")) {

  override fun isEnabled(e: AnActionEvent): Boolean {
    return isActionEnabledOnProject(e) && isEnabled()
  }

  private fun isEnabled(): Boolean {
    return checkEnabled(null)
  }

  /**
   * Returns true only when every lookup succeeds and the id is non-empty, and calls the consumer
   * only in that case; an empty id returns false and makes no call.
   */
  private fun checkEnabled(consumeWhenEnabled: ((VcsRevisionInfo, String) -> Unit)?): Boolean {
    val revisionInfo = reviewChangesPanel.selectedRevision ?: return false

    val settings = UpsourceProjectSettings.getInstance(reviewChangesPanel.project) ?: return false
    val projectId = settings.projectId ?: return false
    val hasProjectId = projectId.isNotEmpty()
    if (hasProjectId && consumeWhenEnabled != null) {
      consumeWhenEnabled(revisionInfo, projectId)
    }
    return hasProjectId
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Any failure while opening goes to a consumer built with the panel, a title and this class's
    // logger.
    checkEnabled { revisionInfo, projectId ->
      OpenRevisionInBrowserAction.open(
          project, projectId, revisionInfo.vcsRevisionId,
          DialogShowingThrowableConsumer(reviewChangesPanel, UpsourceBundle.message("open.in.browser.action.title"), LOG))
    }
  }

  private companion object {
    private val LOG = Logger.getInstance(OpenReviewRevisionInBrowserAction::class.java)
  }

}
