package com.jetbrains.upsource.idea.discussions.reactions

import com.jetbrains.upsource.idea.UpsourceBundle

/**
 * The description depends on the current state: when reactedByMe is true the action is phrased as
 * removing this reaction, and otherwise as adding it.
 */
fun ReactionStatic.toActionDescription(reactedByMe: Boolean): String = when {
  reactedByMe -> UpsourceBundle.message("remove-reaction.action.description-template", label)
  else -> UpsourceBundle.message("add-reaction.action.description-template", label)
}

/**
 * Matches the id exactly and is case-sensitive; an unknown id yields null rather than throwing.
 */
internal fun String.toReactionTypeFromId(): ReactionType? =
  ReactionType.values().firstOrNull { it.id == this }
