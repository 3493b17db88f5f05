/*
 * Turns reaction records into displayable reactions. First, the user ids from all records are
 * gathered so their user infos can be looked up. Then each record is matched to a known reaction
 * type, and its user ids are mapped to display names, flagging whether the current user is among
 * them. Reaction exposes its static properties by delegating to its type.
 */
package com.jetbrains.upsource.idea.discussions.reactions

import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.client.ReactionInfo

class Reaction private constructor(val type: ReactionType, val reactedByMe: Boolean, val reactedUserNames: Collection<String>) : ReactionStatic by type {
  companion object {
    @JvmStatic
    fun getUserIds(reactions: Collection<ReactionInfo>): Collection<String> {
      val userIds = HashSet<String>()

      addUserIds(userIds, reactions)

      return userIds
    }

    @JvmStatic
    fun addUserIds(userIds: MutableSet<String>, reactions: Collection<ReactionInfo>?) {
      // A null collection adds nothing, and the set merges ids that appear in several records.
      reactions?.forEach { userIds.addAll(it.usersIds) }
    }

    @JvmStatic
    fun convertReactions(reactions: Collection<ReactionInfo>?, userInfos: Map<String, FullUserInfo>): Collection<Reaction>? {
      return if (reactions == null) {
        null
      }
      else reactions.mapNotNull { toReaction(it, userInfos) }
    }

    private fun toReaction(reactionInfo: ReactionInfo, userInfos: Map<String, FullUserInfo>): Reaction? {
      // Records whose id matches no ReactionType are dropped, so the result can be shorter than
      // the input.
      val type = reactionInfo.reactionId.toReactionTypeFromId() ?: return null

      var reactedByMe = false
      val userNames = ArrayList<String>()

      for (userId in reactionInfo.usersIds) {
        val info = userInfos[userId]

        if (info != null) {
          val name =
            if (info.isMe) {
              reactedByMe = true

              UpsourceBundle.message("me-reaction-user-name-template", info.name)
            }
            else {
              info.name
            }

          // Unknown users, and infos without a name, fall back to the raw id; for example, ids u1
          // and u2 with only u1 known as Ann give the names Ann and u2.
          userNames.add(name ?: userId)
        }
        else {
          userNames.add(userId)
        }
      }

      return Reaction(type, reactedByMe, userNames)
    }
  }
}

/**
 * Uses the remove wording when the user has already reacted and the add wording otherwise.
 */
fun ReactionStatic.toActionDescription(reactedByMe: Boolean): String = when {
  reactedByMe -> UpsourceBundle.message("remove-reaction.action.description-template", label)
  else -> UpsourceBundle.message("add-reaction.action.description-template", label)
}

internal fun String.toReactionTypeFromId(): ReactionType? =
  ReactionType.values().firstOrNull { it.id == this }
