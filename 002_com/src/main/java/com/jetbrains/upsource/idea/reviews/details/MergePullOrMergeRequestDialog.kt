/*
 * Builds a dialog that asks for a merge commit message and, if requested, a merge method, then
 * exposes both through read-only properties. Components sit in a single-column grid, and
 * computeRow places each one so that a missing warning or method selector leaves no empty row.
 * Every component is added in the constructor before init() is called. Callers read
 * commitMessageText and mergeMethodValue once the dialog has closed.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.EditorTextField
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBLabel
import com.intellij.uiDesigner.core.GridConstraints
import com.intellij.uiDesigner.core.GridLayoutManager
import com.intellij.util.ui.JBUI
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.ui.createEditorFeatures
import com.jetbrains.upsource.idea.ui.createPlainTextEditorTextField
import icons.UpsourceIcons
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

class MergePullOrMergeRequestDialog(project: Project,
                                    dialogTitle: String,
                                    warning: String?,
                                    defaultCommitMessageText: String,
                                    showMergeMethodSelector: Boolean) : DialogWrapper(project) {

  /**
   * Virtual row 4 is one past the last real row, so computeRow gives the row count: 4 with both
   * the warning and the selector, 2 with neither.
   */
  private val panel = JPanel(GridLayoutManager(computeRow(4, warning, showMergeMethodSelector), 1))
  private val commitMessage: EditorTextField
  /**
   * Holds every MergeMethod, and the first one, Merge, stays selected until the user picks
   * another.
   */
  private val mergeMethod: ComboBox<MergePullOrMergeRequestDialog.MergeMethod> = ComboBox(MergePullOrMergeRequestDialog.MergeMethod.values())

  val commitMessageText: String
    get() = commitMessage.text

  val mergeMethodValue: String
    get() = (mergeMethod.selectedItem as MergePullOrMergeRequestDialog.MergeMethod).value

  init {
    setTitle(dialogTitle)
    setOKButtonText(UpsourceBundle.message("merge-pull-or-merge-request-dialog.ok-text"))

    // When a warning is given it takes row 0 and pushes every later row down by one.
    if (warning != null) {
      panel.add(JBLabel(warning, UpsourceIcons.WARNING, SwingConstants.LEFT),
          GridConstraints().apply {
            row = computeRow(0, warning, showMergeMethodSelector)
            column = 0
            fixed()
          })
    }

    val commitMessageLabel = JBLabel(UpsourceBundle.message("merge-pull-or-merge-request-dialog.commit-message-label"))
    panel.add(commitMessageLabel,
        GridConstraints().apply {
          row = computeRow(1, warning, showMergeMethodSelector)
          column = 0
          fixed()
        })

    commitMessage = createPlainTextEditorTextField(project, createEditorFeatures())
    commitMessage.text = defaultCommitMessageText
    commitMessage.minimumSize = JBUI.size(300, 100)

    panel.add(commitMessage,
        GridConstraints().apply {
          row = computeRow(2, warning, showMergeMethodSelector)
          column = 0
          // Only the editor fills in both directions, so it takes all the extra space when the
          // dialog is resized.
          fill = GridConstraints.FILL_BOTH
          anchor = GridConstraints.ANCHOR_WEST
        })

    // Links the label to the editor, so the label's mnemonic and its accessibility point at the
    // editor.
    commitMessageLabel.labelFor = commitMessage

    if (showMergeMethodSelector) {
      val mergeMethodPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

      val mergeMethodLabel = JBLabel(UpsourceBundle.message("merge-pull-or-merge-request-dialog.merge-method-label"))
      mergeMethodLabel.border = IdeBorderFactory.createEmptyBorder(0, 0, 0, 5)
      mergeMethodPanel.add(mergeMethodLabel)
      mergeMethodPanel.add(mergeMethod)

      mergeMethodLabel.labelFor = mergeMethod

      panel.add(mergeMethodPanel,
          GridConstraints().apply {
            row = computeRow(3, warning, showMergeMethodSelector)
            column = 0
            fixed()
          })
    }

    // This call must come last, because DialogWrapper.init() asks createCenterPanel for the panel,
    // and the panel has to be complete by then.
    init()
  }

  override fun createCenterPanel(): JComponent? {
    return panel
  }

  private enum class MergeMethod(val value: String) {
    Merge("merge"), Squash("squash"), Rebase("rebase")
  }
}

/**
 * Keeps a component at its preferred size and left-aligned in its cell, so that only the editor
 * stretches.
 */
private fun GridConstraints.fixed() {
  vSizePolicy = GridConstraints.SIZEPOLICY_FIXED
  hSizePolicy = GridConstraints.SIZEPOLICY_FIXED
  anchor = GridConstraints.ANCHOR_WEST
}

// Maps a logical row to the actual grid row, skipping the rows of the absent warning and merge method selector
private fun computeRow(virtualRow: Int, warning: String?, showMergeMethodSelector: Boolean): Int {
  // Row 0 is used only by the warning, so it never shifts.
  if (virtualRow < 1)
    return virtualRow

  var row = virtualRow
  if (warning == null)
    row--
  if (virtualRow > 3 && !showMergeMethodSelector)
    row--

  return row
}
