/*
 * An RGBImageFilter that fades every pixel of an icon toward a background colour. The dark-theme
 * flag chooses both the colour and the strength.
 */
package com.jetbrains.upsource.idea

import com.intellij.ui.Gray
import com.intellij.util.ui.UIUtil

import java.awt.image.RGBImageFilter

class DisconnectedIconFilter(private val forDarcula: Boolean) : RGBImageFilter() {

  /**
   * x and y are unused, so every pixel is faded the same way.
   */
  override fun filterRGB(x: Int, y: Int, rgb: Int): Int {
    // The dark theme blends toward a fixed gray at 35% alpha; the light theme blends toward the
    // panel background at 50%.
    val background = if (forDarcula) Gray._110 else UIUtil.getPanelBackground()
    val alpha = if (forDarcula) .35 else .5
    return StatusBarConnectionIndicatorManager.makeTransparent(rgb, background, alpha)
  }
}
