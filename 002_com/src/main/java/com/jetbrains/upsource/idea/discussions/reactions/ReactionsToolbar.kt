/*
 * Builds the reaction strip shown under a comment: a picker action followed by one toggle action
 * per existing reaction. They sit in a horizontal IntelliJ action toolbar whose component is made
 * transparent and borderless.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeBorderFactory
import com.intellij.util.ui.JBUI
import com.jetbrains.upsource.idea.discussions.Comment
import java.util.EnumSet
import javax.swing.JComponent
import kotlin.jvm.JvmStatic

object ReactionsToolbar {
  @JvmStatic
  fun create(project: Project, comment: Comment, reactions: Collection<Reaction>): JComponent {
    // The picker receives the reaction types the current user has already used. EnumSet drops
    // duplicate types and keeps the enum's declaration order.
    val reactedByMe = EnumSet.noneOf(ReactionType::class.java)
    reactions.mapNotNullTo(reactedByMe) { if (it.reactedByMe) it.type else null }

    val group = DefaultActionGroup().apply {
      add(PickReactionAction(project, comment, reactedByMe))
      reactions.forEach {
        add(ToggleReactionToggleAction(project, comment, it))
      }
    }

    // With the wrap layout, many reactions flow onto extra rows instead of being cut off. No space
    // is reserved for the auto-popup icon.
    val toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true).apply {
      minimumButtonSize = JBUI.size(32, 20)
      reservePlaceAutoPopupIcon = false
      layoutPolicy = ActionToolbar.WRAP_LAYOUT_POLICY
    }
    return toolbar.component.apply {
      isOpaque = false
      border = IdeBorderFactory.createEmptyBorder()
    }
  }
}
