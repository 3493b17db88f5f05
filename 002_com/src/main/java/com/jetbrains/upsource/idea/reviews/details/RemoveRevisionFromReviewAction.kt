/*
 * An IDE action that detaches the revisions selected in the review changes panel from their
 * review. actionPerformed marks the selected revision ids as pending and passes them to the
 * panel's operation handler, whose callback clears those marks. update enables the action only
 * when a project is present, the integration is not busy, revision editing is supported, and the
 * selection is non-empty with no pending revision.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.CommonActionsPanel
import com.intellij.util.containers.HashSet
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId
import javax.swing.JComponent

class RemoveRevisionFromReviewAction(private val reviewChangesPanel: ReviewChangesPanel) :
  DumbAwareAction(UpsourceBundle.message("detach.revision.from.review.action.title"), UpsourceBundle.message("detach.revision.from.review.action.description"), AllIcons.General.Remove) {
  
  // Revisions whose removal from the review is still pending
  private val revisionsInRemoving: HashSet<VcsRevisionId> = HashSet()

  init {
    // Binds the common Remove shortcut to the revisions table so the key triggers this action
    // there.
    registerCustomShortcutSet(CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.REMOVE), reviewChangesPanel.revisionsTable as JComponent)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val revisions = reviewChangesPanel.selectedRevisions

    if (revisions.isNotEmpty()) {
      val commitIds = revisions.map { it.vcsRevisionId }
      // Marking before the request lets update disable the action, so the same revisions are not
      // submitted again while pending.
      revisionsInRemoving.addAll(commitIds)
      val project = reviewChangesPanel.project

      reviewChangesPanel.reviewOperationHandler.removeRevisionsFromReview(project, commitIds) {
        revisionsInRemoving.removeAll(commitIds)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val project = e.project
    var enabled = project != null && !Util.isUpsourceIntegrationBusy(project) &&
                  reviewChangesPanel.reviewOperationHandler.supportEditingRevisions()
    if (enabled) {
      val revisions = reviewChangesPanel.selectedRevisions
      enabled = revisions.isNotEmpty()
      for (revision in revisions) {
        // One pending revision in the selection disables the action for the whole selection.
        enabled = enabled && !revisionsInRemoving.contains(revision.vcsRevisionId)
      }
    }
    e.presentation.setEnabled(enabled)
  }
}
