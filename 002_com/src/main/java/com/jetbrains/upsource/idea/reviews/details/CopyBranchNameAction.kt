/*
 * Copies the branch name given at construction to the clipboard, then shows an info dialog
 * confirming the copy.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.UpsourceBundle
import java.awt.datatransfer.StringSelection

class CopyBranchNameAction(private val branch: String) : DumbAwareAction(
  UpsourceBundle.message("copy-branch-name-action.text"),
  UpsourceBundle.message("copy-branch-name-action.description"),
  null
) {
  override fun actionPerformed(e: AnActionEvent) {
    // StringSelection puts the branch on the clipboard as plain text.
    val selection = StringSelection(branch)
    CopyPasteManager.getInstance().setContents(selection)
    Messages.showInfoMessage(
      e.project,
      UpsourceBundle.message("copy-branch-name-action.message"),
      UpsourceBundle.message("copy-branch-name-action.text")
    )
  }
}
