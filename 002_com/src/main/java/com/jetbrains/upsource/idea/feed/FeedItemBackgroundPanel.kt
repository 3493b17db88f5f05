/*
 * Border-layout panel for one notification feed item. It keeps no color of its own and asks the
 * item's UI for one, which reflects selection and viewed state.
 */
package com.jetbrains.upsource.idea.feed

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JPanel

class FeedItemBackgroundPanel(private val ui: NotificationFeedItem.MyUI,
                                           layout: BorderLayout): JPanel(layout) {

  /**
   * Background is read from the UI on every paint, so a change in its color shows without setting
   * it on the panel.
   */
  override fun getBackground(): Color? {
    // ui is still null while JPanel's constructor asks.
    @Suppress("SENSELESS_COMPARISON") if (ui == null) return super.getBackground()
    return ui.backgroundColor
  }
}
