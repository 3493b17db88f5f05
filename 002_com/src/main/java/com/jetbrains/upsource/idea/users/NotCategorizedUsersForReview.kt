/*
 * Supplies review users as a single uncategorized group by returning the given names from
 * getOthers.
 */
package com.jetbrains.upsource.idea.users

import com.jetbrains.upsource.idea.client.UsersForReview

internal class NotCategorizedUsersForReview(private val myOthers: Collection<String>) : UsersForReview() {

  override fun getOthers(): Collection<String> {
    return myOthers
  }
}
