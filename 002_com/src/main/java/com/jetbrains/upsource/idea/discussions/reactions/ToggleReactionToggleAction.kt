/*
 * Provides a toggle action for one reaction on a discussion comment. Its text lists, in bold, the
 * users who reacted next to the reaction label, its description depends on reactedByMe, and its
 * selected state mirrors reactedByMe. update enables the action only when
 * Util.isUpsourceIntegrationAvailableAndNotBusy(project) holds and swaps the plain icon for one
 * showing the reaction count. Toggling hands the new state to Comment.toggleReaction.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.ui.LayeredIcon
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.discussions.Comment
import com.jetbrains.upsource.idea.ui.TextIcon
import com.jetbrains.upsource.idea.util.Util

internal class ToggleReactionToggleAction(
    private val project: Project,
    private val comment: Comment,
    private val reaction: Reaction
) : ToggleAction(
    UpsourceBundle.message(
        "reacted-with.action.text-template",
        reaction.reactedUserNames.joinToString { "<span style=\"font-weight: bold;\">$it</span>" },
        reaction.label
    ),
    reaction.toActionDescription(reaction.reactedByMe),
    reaction.icon
), DumbAware {
    override fun update(e: AnActionEvent) {
        super.update(e)

        with(e.presentation) {
            isEnabled = Util.isUpsourceIntegrationAvailableAndNotBusy(project)

            // The count icon is built once: after it is set, this check skips rebuilding. If there
            // is no context component, the plain icon stays and a later update tries again.
            if (icon !is LayeredIcon) {
                (e.getData(PlatformDataKeys.CONTEXT_COMPONENT))?.let { component ->
                    val baseIcon = reaction.icon

                    val icon = LayeredIcon(2).apply {
                        setIcon(baseIcon, 0)

                        // The font is sized from the base icon height, so the count matches the
                        // icon.
                        val font = TextIcon.calculateFont(component, baseIcon.iconHeight)
                        val fontMetrics = component.getFontMetrics(font)
                        val text = reaction.reactedUserNames.size.toString()
                        val iconWidth = baseIcon.iconWidth
                        // Layer 1 is the count, sized from the font metrics and drawn 2 px right
                        // of the base icon and 1 px down. For example, a 16 px wide icon with 3
                        // reactions draws "3" starting at x = 18.
                        setIcon(
                            TextIcon(fontMetrics.stringWidth(text), fontMetrics.height, text, font),
                            1, /* index */
                            iconWidth + 2, /* offsetX */
                            1 /* offsetY */
                        )
                    }
                    this.icon = icon
                }
            }
        }
    }

    override fun isSelected(e: AnActionEvent) = reaction.reactedByMe

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // The requested state and reaction.id tell the comment which reaction to add or remove.
        comment.toggleReaction(project, reaction.id, state)
    }
}
