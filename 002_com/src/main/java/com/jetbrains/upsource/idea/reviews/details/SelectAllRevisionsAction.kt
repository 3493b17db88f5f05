/*
 * Toolbar action that marks every row of the review details panel's revisions table as active; as
 * a DumbAwareAction it stays usable while indexing runs.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle

class SelectAllRevisionsAction(
    private val reviewDetailsPanel: ReviewDetailsPanel
) : DumbAwareAction(UpsourceBundle.message("select.all.action.text"),
    UpsourceBundle.message("select.all.revisions.action.description"),
    AllIcons.Actions.Selectall) {

    override fun actionPerformed(e: AnActionEvent) {
        reviewDetailsPanel.revisionsTableModel.activateAllRows()
    }
}
