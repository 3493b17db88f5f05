/*
 * Toolbar action with an emoji icon that opens the reaction picker for one comment. It anchors the
 * picker at the mouse click and passes along the reactions the current user has already given.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.discussions.Comment
import com.jetbrains.upsource.idea.ui.PaintModeIcon
import icons.UpsourceIcons
import java.awt.event.MouseEvent
import javax.swing.Icon

class PickReactionAction(
  private val project: Project,
  private val comment: Comment,
  private val reactedByMe: Set<ReactionType>
) : DumbAwareAction(
  UpsourceBundle.message("pick-reaction-action.text"),
  UpsourceBundle.message("pick-reaction-action.description"), EMOJI) {
  override fun actionPerformed(e: AnActionEvent) {
    val inputEvent = e.inputEvent
    // Only a mouse-triggered invocation opens the picker, because the popup is placed at the click
    // location; any other trigger does nothing.
    if (inputEvent is MouseEvent) {
      PickReactionPanel.showPopup(project, comment, reactedByMe, RelativePoint(inputEvent))
    }
  }

  private companion object {
    private val EMOJI: Icon = PaintModeIcon(UpsourceIcons.EMOJI)
  }
}
