/*
 * Handles a click on one color swatch in the label color chooser. The swatch's fixed color id
 * becomes the chooser's selection, and the chooser then re-evaluates its OK button. Each swatch
 * has its own listener, bound to one id.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.ui.ClickListener
import java.awt.event.MouseEvent

/**
 * Fired when user clicks on particular color, to select the color
 * in the color chooser.
 */
internal class ColorSwatchClickListener(private val popup: ManageLabelsAction.MyColorChooser,
                                         private val id: String)

    : ClickListener() {

    override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
        // The OK button state is refreshed right after selection, since it may depend on a color
        // being chosen.
        popup.setSelectedColorId(id)
        popup.updateOkButton()
        // Returning true marks the click as handled.
        return true
    }
}
