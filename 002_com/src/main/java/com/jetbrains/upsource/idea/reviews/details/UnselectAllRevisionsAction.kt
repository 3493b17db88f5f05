/*
 * Clears the revision selection in the review details panel when run. It deactivates all rows of
 * that panel's revisions table model in one call, and the model does the actual work.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle

class UnselectAllRevisionsAction(private val reviewDetailsPanel: ReviewDetailsPanel) :
  DumbAwareAction(UpsourceBundle.message("unselect.all.action.text"),
                  UpsourceBundle.message("unselect.all.revisions.action.description"),
                  AllIcons.Actions.Unselectall) {

  override fun actionPerformed(e: AnActionEvent) {
    reviewDetailsPanel.revisionsTableModel.deactivateAllRows()
  }
}
