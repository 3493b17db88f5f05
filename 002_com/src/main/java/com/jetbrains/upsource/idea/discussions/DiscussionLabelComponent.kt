/*
 * Shows a discussion label's name in a small font inside a rounded badge, whose fill and outline
 * colors come from the label's style. Each of the two is drawn only when its color is set.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.UIUtil
import com.jetbrains.upsource.idea.client.DiscussionLabel
import com.jetbrains.upsource.idea.client.LabelStyle

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

class DiscussionLabelComponent(discussionLabel: DiscussionLabel) : NonOpaquePanel(BorderLayout()) {
  private val label = JBLabel()
  private val style: LabelStyle = discussionLabel.style

  init {
    label.text = discussionLabel.name
    label.font = UIUtil.getLabelFont(UIUtil.FontSize.SMALL)
    label.foreground = style.foreground

    // Padding of 4 px top and bottom and 6 px at the sides keeps the text clear of the rounded
    // edge.
    label.border = IdeBorderFactory.createEmptyBorder(4, 6, 4, 6)

    add(label, BorderLayout.CENTER)
  }

  override fun paintComponent(g: Graphics) {
    // In Swing the child label is painted after paintComponent, so the badge drawn here stays
    // behind the text.
    super.paintComponent(g)
    (g as Graphics2D).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    if (style.background != null) {
      g.color = style.background
      // Insetting by 1 px and shrinking by 2 keeps the shape, and the outline drawn over it,
      // inside the component bounds.
      g.fillRoundRect(1, 1, width - 2, height - 2, RADIUS, RADIUS)
    }
    if (style.borderColor != null) {
      g.color = style.borderColor
      g.drawRoundRect(1, 1, width - 2, height - 2, RADIUS, RADIUS)
    }
  }

  companion object {
    private const val RADIUS = 6
  }
}
