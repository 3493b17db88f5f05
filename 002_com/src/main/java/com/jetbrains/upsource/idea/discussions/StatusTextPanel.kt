/*
 * Panel for the revision discussions popup that draws the owner's status text on top after normal
 * painting.
 */
package com.jetbrains.upsource.idea.discussions

import java.awt.BorderLayout
import java.awt.Graphics

import javax.swing.JPanel

class StatusTextPanel(
  private val owner: ShowRevisionDiscussionsAction.MyPopupComponent,
  layout: BorderLayout
) : JPanel(layout) {
  override fun paint(g: Graphics) {
    super.paint(g)
    // Status text is painted over the panel's children, so statusText must be set before the first
    // paint.
    owner.statusText!!.paint(this, g)
  }
}
