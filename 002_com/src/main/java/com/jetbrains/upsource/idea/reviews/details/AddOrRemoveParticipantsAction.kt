/*
 * Toolbar action that opens the review details panel's popup for changing the participants of one
 * role. The popup is shown under the action's own button. That button is read from a Ref at click
 * time rather than at construction, and the popup title is the action title.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Ref
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.util.ProgressMode
import java.awt.event.InputEvent
import javax.swing.KeyStroke

class AddOrRemoveParticipantsAction(
  enabled: Boolean,
  private val role: ReviewParticipantRole,
  private val panel: ReviewDetailsPanel,
  private val ref: Ref<ActionButtonWithText>,
  private val actionTitle: String
) : DumbAwareAction() {

  /**
   * Shortcuts are registered only for enabled buttons, so a disabled role gets no key binding.
   */
  init {
    // For example, a role whose string form starts with 'r' binds Alt+R. The false argument makes
    // the binding fire on key press, not on release.
    if (enabled) {
      // Alt + first letter of the role name
      val keystroke = KeyStroke.getKeyStroke(Character.toUpperCase(role.toString().first()).code, InputEvent.ALT_MASK, false)
      // Bound to the panel, so the shortcut works only while focus is inside it.
      registerCustomShortcutSet(CustomShortcutSet(keystroke), panel, panel)
    }
  }

  /**
   * Gets a connector first; when none is returned, no popup is shown.
   */
  override fun actionPerformed(e: AnActionEvent) {
    // The connector arrives through a callback rather than a return value, so the popup opens
    // whenever the lookup calls back with a connector.
    AuthManager.getUpsourceConnector(panel.project, { connector ->
      if (connector != null) {
        // The popup is anchored to the button held in ref, which must be set by this time.
        panel.showChooseNewParticipantPopup(connector, ref.get(), role, actionTitle)
      }
    }, ProgressMode.DEAF, true)
  }
}
