/*
 * A toolbar action that defers to a Controller: update copies its visibility, enabled flag and
 * description into the presentation, and a click calls perform.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.Util
import icons.UpsourceIcons

class MergePullOrMergeRequestAction(private val controller: Controller) : DumbAwareAction(UpsourceBundle.message("merge-pull-or-merge-request-action.text"), "", UpsourceIcons.MERGE_PULL_OR_MERGE_REQUEST) {

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation

    val visible = controller.visible
    presentation.isVisible = visible
    val project = e.project
    // Enabled only when visible, allowed by the controller, inside a project and while the
    // Upsource integration is not busy; otherwise a visible action appears disabled.
    presentation.isEnabled = visible && controller.enabled && project != null && !Util.isUpsourceIntegrationBusy(project)

    presentation.description = controller.description
  }

  override fun actionPerformed(e: AnActionEvent) {
    controller.perform()
  }

  interface Controller {
    val visible: Boolean
    val enabled: Boolean

    val description: String
    fun perform()
  }
}
