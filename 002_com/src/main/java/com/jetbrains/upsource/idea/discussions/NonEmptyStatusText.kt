/*
 * StatusText bound to a StatusTextPanel, which paints it over its own children.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.util.ui.StatusText

class NonEmptyStatusText(
  panel: StatusTextPanel
) : StatusText(panel) {
  /**
   * Status is shown only while its text is non-empty.
   */
  override fun isStatusVisible(): Boolean {
    return text.isNotEmpty()
  }
}
