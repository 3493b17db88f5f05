/*
 * Turns a click on a participant's avatar into a one-entry popup menu anchored at the avatar's
 * lower-left corner. The entry is a RemoveParticipantAction for that participant's role and user
 * id, so removal starts only if that entry is picked.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ClickListener
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.reviews.ReviewAvatarComponent
import java.awt.event.MouseEvent

class ParticipantAvatarClickListener(
  private val component: ReviewAvatarComponent,
  private val user: FullUserInfo,
  private val panel: ReviewDetailsPanel,
  private val role: ReviewParticipantRole,
  private val userId: String
) : ClickListener() {

  /**
   * Any click opens a one-item menu under the avatar instead of removing at once.
   */
  override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
    // The data context comes from the avatar, so the menu action runs in that component's context.
    val dataContext = DataManager.getInstance().getDataContext(component)
    // The label quotes the display name, e.g. a user named Ann gives Remove "Ann".
    val action = RemoveParticipantAction(panel, role, userId, "Remove \"" + user.name + "\"")
    // The popup has no title and uses mnemonic selection; the final true keeps the entry visible
    // even while the action is disabled.
    JBPopupFactory.getInstance()
        .createActionGroupPopup(
            "",
            DefaultActionGroup(action),
            dataContext,
            JBPopupFactory.ActionSelectionAid.MNEMONICS,
            true)
        .show(RelativePoint.getSouthWestOf(component))
    // Returning true marks the click as handled.
    return true
  }
}
