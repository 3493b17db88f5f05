/*
 * Copies the commit id of the revision selected in the review changes panel to the clipboard, and
 * the action is enabled only while a revision is selected.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceBundle
import java.awt.datatransfer.StringSelection

class CopyRevisionNumberAction(private val reviewChangesPanel: ReviewChangesPanel) : DumbAwareAction(
  UpsourceBundle.message("copy.revision.number.action.text"),
  UpsourceBundle.message("copy.revision.number.action.description"),
  AllIcons.Actions.Copy
) {

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = reviewChangesPanel.selectedRevision != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val revision = reviewChangesPanel.selectedRevision
    // The selection is read again here because it can change between update and the click. With
    // nothing selected, the clipboard is left unchanged.
    if (revision != null) {
      val selection = StringSelection(revision.commitId)
      CopyPasteManager.getInstance().setContents(selection)
    }
  }
}
