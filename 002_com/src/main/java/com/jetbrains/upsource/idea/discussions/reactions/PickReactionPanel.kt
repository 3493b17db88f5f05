/*
 * Shows a non-focusable popup with three rows of reaction toggle buttons for one comment.
 * showPopup builds the panel, wraps it in a popup, and then gives that popup back to the panel so
 * each button can close it after use. Each row is its own horizontal action toolbar, and the rows
 * are stacked vertically by the panel's layout.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.upsource.idea.discussions.Comment
import com.jetbrains.upsource.idea.util.createComponentPopupBuilder
import javax.swing.JPanel

internal class PickReactionPanel private constructor(
  project: Project,
  comment: Comment,
  reactedByMe: Set<ReactionType>
) : JPanel(VerticalFlowLayout(0, 0, 0, true, false)) {
  /**
   * Assigned by showPopup right after construction, so closePopup works only once that assignment
   * has happened; an earlier call would throw on the uninitialized lateinit property.
   */
  private lateinit var popup: JBPopup

  init {
    addReactions(project, comment, reactedByMe,
                 ReactionType.THUMBS_UP,
                 ReactionType.THUMBS_DOWN,
                 ReactionType.OK,
                 ReactionType.STRONG,
                 ReactionType.CROSSED_FINGERS,
                 ReactionType.THANKS)

    addReactions(project, comment, reactedByMe,
                 ReactionType.CONGRATULATIONS,
                 ReactionType.HAPPY,
                 ReactionType.COOL,
                 ReactionType.ITS_A_BUG,
                 ReactionType.WORRY,
                 ReactionType.DONT_TOUCH_ME)

    addReactions(project, comment, reactedByMe,
                 ReactionType.YES,
                 ReactionType.NO,
                 ReactionType.PLUS_ONE)
  }

  private fun addReactions(project: Project, comment: Comment, reactedByMe: Set<ReactionType>, vararg reactions: ReactionType) {
    val group = DefaultActionGroup()

    for (reaction in reactions) {
      // Each toggle starts in the pressed state when the user already gave that reaction, and its
      // callback cancels the whole popup.
      group.add(ToggleReactionAction(project, comment, reaction, reactedByMe.contains(reaction)) { closePopup() })
    }

    val toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true)
    // Not reserving room for the overflow icon and making the toolbar non-opaque keep each row
    // tight and let the panel's background show through.
    toolbar.setReservePlaceAutoPopupIcon(false)

    val component = toolbar.component
    component.isOpaque = false

    add(component)
  }

  private fun closePopup() {
    popup.cancel()
  }

  companion object {
    fun showPopup(project: Project, comment: Comment, reactedByMe: Set<ReactionType>, relativePoint: RelativePoint) {
      val panel = PickReactionPanel(project, comment, reactedByMe)

      val popup = createComponentPopupBuilder(
        panel, null).setFocusable(false).setCancelOnOtherWindowOpen(true).createPopup()

      // This must happen before show, so that a toggle clicked in the visible popup can cancel it.
      panel.popup = popup

      popup.show(relativePoint)
    }
  }
}
