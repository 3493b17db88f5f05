/*
 * Shows HTML text as an IDE tooltip balloon whose hyperlinks open in the system browser. The tip
 * pane is built in the companion before the superclass constructor runs. The tooltip is placed
 * below its point and marked as a hint. It keeps the balloon handed to setUi so that visibility
 * and motion queries can be answered.
 */
package com.jetbrains.upsource.idea.ui

import com.intellij.ide.BrowserUtil
import com.intellij.ide.IdeTooltip
import com.intellij.ide.IdeTooltipManager
import com.intellij.ide.TooltipEvent
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.BalloonImpl
import com.intellij.ui.HintHint
import com.intellij.ui.HyperlinkAdapter
import com.intellij.ui.awt.RelativePoint

import java.awt.Point

import javax.swing.JComponent
import javax.swing.event.HyperlinkEvent

open public class TooltipWithBrowserLinks(component: JComponent,
                                                point: Point,
                                                public val text: String) : IdeTooltip(component, point, createTipComponent(text), arrayOf(component, point, text)) {

    private companion object {
        /**
         * Runs before the instance exists, so it can use only the text; each activated link's URL
         * is passed to BrowserUtil in external form.
         */
        private fun createTipComponent(text: String): JComponent {
            val hintHint = HintHint().setAwtTooltip(true)
            val pane = IdeTooltipManager.initPane(text, hintHint, null)
            pane.addHyperlinkListener(object: HyperlinkAdapter() {
                override fun hyperlinkActivated(e: HyperlinkEvent) {
                    BrowserUtil.open(e.url.toExternalForm())
                }
            })

            return pane
        }
    }

    private var balloon: BalloonImpl ?= null

    init {
        setPreferredPosition(Balloon.Position.below)
        setHint(true)
    }

    // Keep the tooltip open while the event happens inside its balloon
    override fun canAutohideOn(event: TooltipEvent): Boolean =  !event.isIsEventInsideBalloon

    open fun canBeDismissedOnTimeout(): Boolean = false

    override fun setUi(ui: Ui?) {
        super.setUi(ui)
        balloon = ui as BalloonImpl?
    }

    /**
     * Both queries return false until setUi has supplied a balloon, and again after the Ui is set
     * to null.
     */
    public fun isVisible(): Boolean = balloon?.isVisible ?: false

    public fun isMovingForward(target: RelativePoint): Boolean = balloon?.isMovingForward(target) ?: false
}
