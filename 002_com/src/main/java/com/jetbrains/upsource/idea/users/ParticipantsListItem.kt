/*
 * Sealed model of participants-list rows: User rows wrap a FullUserInfo as a
 * UsersUtil.UserInfoItem, and Category rows show a heading looked up in UpsourceBundle.
 */
package com.jetbrains.upsource.idea.users

import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.FullUserInfo
import com.jetbrains.upsource.idea.util.UsersUtil

sealed class ParticipantsListItem {

  class User(fullUserInfo: FullUserInfo) : ParticipantsListItem() {

    val info = UsersUtil.UserInfoItem(fullUserInfo)

    override fun equals(other: Any?): Boolean {
      // Equality and hashCode both defer to the wrapped info item, so two User rows built from
      // separate FullUserInfo objects can match.
      return this === other || other is User && info == other.info
    }

    override fun hashCode() = info.hashCode()

    override fun toString() = info.toString()
  }

  abstract class Category(val name: String) : com.jetbrains.upsource.idea.users.ParticipantsListItem() {
    override fun toString() = name
  }

  class SuggestedUsers : Category(UpsourceBundle.message("participants-category.suggested-users"))

  class Committers : Category(UpsourceBundle.message("participants-category.committers"))

  class Others : Category(UpsourceBundle.message("participants-category.others"))
}
