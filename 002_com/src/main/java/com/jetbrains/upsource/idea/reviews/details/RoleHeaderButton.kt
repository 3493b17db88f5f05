/*
 * Text action button for a role header that triggers an add-or-remove-participants action at a
 * given size.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Color
import java.awt.Dimension

class RoleHeaderButton(presentation: Presentation, action: AddOrRemoveParticipantsAction, size: Dimension) :
  ActionButtonWithText(action, presentation, "unknown", size) {

  /**
   * Read on each access, so it follows later foreground changes instead of keeping the color from
   * construction.
   */
  val inactiveTextColor: Color
    get() = foreground
}
