/*
 * Opens the edit dialog for the review shown in the details panel. The action is bound to F2
 * within that panel and is enabled only when the project's Upsource integration is available and
 * not busy.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.Util

class EditReviewAction(private val reviewDetailsPanel: ReviewDetailsPanel) : DumbAwareAction(
  UpsourceBundle.message("edit.review.action.title"),
  UpsourceBundle.message("edit.review.action.description"),
  AllIcons.Actions.Edit
) {

  init {
    registerCustomShortcutSet(CustomShortcutSet.fromString("F2"), reviewDetailsPanel)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = reviewDetailsPanel.project
    // The dialog needs a connector, so it is obtained first through AuthManager. When the callback
    // receives null, no dialog is shown.
    AuthManager.getUpsourceConnector(project, { upsourceConnector ->
      if (upsourceConnector != null) {
        EditReviewDialog(project, reviewDetailsPanel.review, upsourceConnector).show()
      }
    }, ProgressMode.DEAF, true)
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // With no project, the action is disabled.
    e.presentation.isEnabled = project != null && Util.isUpsourceIntegrationAvailableAndNotBusy(project)
  }
}
