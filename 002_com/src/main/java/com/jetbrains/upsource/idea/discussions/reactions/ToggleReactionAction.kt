/*
 * A single reaction button for a comment. It is enabled only while the Upsource integration is
 * available and not busy, and clicking it flips the current user's reaction.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.discussions.Comment
import com.jetbrains.upsource.idea.util.Util

class ToggleReactionAction(
  private val project: Project,
  private val comment: Comment,
  private val reaction: ReactionType,
  private val reactedByMe: Boolean,
  private val runAfter: () -> Unit
) : DumbAwareAction(reaction.label, reaction.toActionDescription(reactedByMe), reaction.icon) {
  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isEnabled = Util.isUpsourceIntegrationAvailableAndNotBusy(project)
  }

  /**
   * runAfter fires before the request. Passing !reactedByMe removes a reaction the user already
   * gave: reactedByMe = true sends false.
   */
  override fun actionPerformed(e: AnActionEvent) {
    runAfter()
    comment.toggleReaction(project, reaction.id, !reactedByMe)
  }
}
