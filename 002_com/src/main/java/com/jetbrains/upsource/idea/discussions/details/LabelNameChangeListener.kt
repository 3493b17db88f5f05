package com.jetbrains.upsource.idea.discussions.details

import com.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

/**
 * Fired when text in the color chooser is changed.
 */
internal class LabelNameChangeListener(private val popup: ManageLabelsAction.MyColorChooser) : DocumentAdapter() {
    /**
     * Every edit of the name text re-checks whether OK can be pressed.
     */
    override fun textChanged(e: DocumentEvent) = popup.updateOkButton()
}
