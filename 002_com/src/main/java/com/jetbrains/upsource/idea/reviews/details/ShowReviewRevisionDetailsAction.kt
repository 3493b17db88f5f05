/*
 * Shows commit details for the revision selected in a review's changes panel in a movable,
 * resizable popup. The action is enabled only when there is a project and a selected revision.
 * When run, it asks VcsCacheManager to build the details UI under progress, with the revision's
 * commit id. It then wraps the returned component in a scroll pane inside a popup, and the popup's
 * lifetime owns the command button and any extra object returned with the component.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.util.ProgressCommandButton
import com.jetbrains.upsource.idea.util.createComponentPopupBuilder
import com.jetbrains.upsource.idea.vcs.VcsCacheManager
import java.awt.Point

class ShowReviewRevisionDetailsAction(
  private val reviewChangesPanel: ReviewChangesPanel
) : DumbAwareAction(
  UpsourceBundle.message("show.review.revision.details.action.text"),
  UpsourceBundle.message("show.review.revision.details.action.description"),
  null
) {
  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(e.project != null && reviewChangesPanel.selectedRevision != null)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val revision = reviewChangesPanel.selectedRevision ?: return

    // When the callback's value is null, no popup is created or shown; otherwise the first element
    // is the component to display and the second is an optional object tied to the popup.
    VcsCacheManager.composeRevisionDetailsUIUnderProgress(project, revision.vcsRevisionId.commitId) {
      if (it != null) {
        val comp = it.first
        val obj = it.second
        val commandButton = ProgressCommandButton()
        val popup = createComponentPopupBuilder(JBScrollPane(comp), comp)
          .setCommandButton(commandButton)
          .setMovable(true)
          .setResizable(true)
          .setRequestFocus(true)
          .setTitle(UpsourceBundle.message("review.revision.details.dialog.title"))
          .createPopup()
        // Registering both with the popup as parent disposes the button, and the optional second
        // value, when the popup is disposed.
        Disposer.register(popup, commandButton)
        if (obj != null) {
          Disposer.register(popup, obj)
        }

        // Show the popup at the bottom-right corner of the selected revision's cell
        val row = reviewChangesPanel.revisionsTable.selectedRow
        val cellScreenRect = if (row >= 0) reviewChangesPanel.revisionsTable.getCellRect(row, 1, false) else null
        // The location is the bottom-right corner of column 1 of the selected row; a cell at
        // x=100, y=20, 50 wide and 16 high gives (150, 36), and with no selected row the point
        // falls back to (0, 0).
        val popupLocation = if (cellScreenRect != null) Point(cellScreenRect.x + cellScreenRect.width, cellScreenRect.y + cellScreenRect.height) else Point()
        popup.show(RelativePoint(reviewChangesPanel, popupLocation))
      }
    }
  }
}
