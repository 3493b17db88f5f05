/*
 * Key listener attached to a label color chooser that treats an unconsumed Enter as pressing OK.
 */
package com.jetbrains.upsource.idea.discussions.details

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/**
 * Confirms the color chooser when Enter is pressed.
 */
internal class ColorChooserEnterKeyListener(private val popup: ManageLabelsAction.MyColorChooser) : KeyAdapter() {

    override fun keyPressed(e: KeyEvent) {
        // An Enter already consumed elsewhere is ignored, so one key press never confirms twice.
        if (e.isConsumed || e.keyCode != KeyEvent.VK_ENTER) {
            return
        }
        // Consuming the event keeps other listeners from acting on the same Enter.
        e.consume()
        // Any key other than Enter returned above without being consumed.
        popup.okButtonPressed()
    }

}
