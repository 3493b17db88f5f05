/*
 * Action that makes the revisions selected in the changes panel the only active ones. It is bound
 * to Enter on the revisions table and is enabled only while some row is selected. When the active
 * set really changes, it adds a one-shot listener that expands the changes tree once the panel
 * finishes updating.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

class SelectOnlyRevisionAction(private val reviewChangesPanel: ReviewChangesPanel) :
    DumbAwareAction(UpsourceBundle.message("select.only.revision.action.text")) {

    init {
        // The panel is the shortcut's parent disposable, so the binding goes away with it; the
        // cast fails if the panel is not Disposable.
        registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)), reviewChangesPanel.revisionsTable, reviewChangesPanel as Disposable)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val selectedRows = reviewChangesPanel.selectedRevisionRows
        val activeRows = reviewChangesPanel.revisionsTableModel.activeRows
        // Compared as sets, so row order and duplicates don't matter. If the sets are equal,
        // nothing is changed and no listener is added.
        if (!(activeRows.toSet() == selectedRows.toSet())) {
            reviewChangesPanel.revisionsTableModel.activeRows = selectedRows

            // The listener removes itself on the first updatingFinished, so expandAll runs once
            // per change.
            reviewChangesPanel.addListener(object : ReviewChangesPanel.Listener {
                override fun updatingFinished() {
                    reviewChangesPanel.removeListener(this)
                    reviewChangesPanel.changesBrowser.expandAll()
                }
            })
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = !reviewChangesPanel.selectedRevisionRows.isEmpty()
    }
}
