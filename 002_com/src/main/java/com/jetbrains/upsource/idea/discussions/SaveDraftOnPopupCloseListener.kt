/*
 * Popup listener that, when the popup closes, passes the panel's remaining text and chosen review
 * id to the callback, with the third flag set to false.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

/**
 * A popup closed other than by OK or Cancel (those clear the text first) hands its text on as a
 * draft.
 */
internal class SaveDraftOnPopupCloseListener(private val panel: NewDiscussionPanel,
                                                            private val callback: (NewDiscussionPopupResult?) -> Unit) : JBPopupListener.Adapter() {
  override fun onClosed(event: LightweightWindowEvent) {
    val text = panel.getText()
    // Empty text means the callback is not called at all.
    if (text.isNotEmpty()) {
      callback(NewDiscussionPopupResult(text, panel.getReviewIdToAttach(), false))
    }
  }
}
