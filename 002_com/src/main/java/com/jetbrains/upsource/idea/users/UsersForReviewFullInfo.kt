/*
 * Holds resolved candidates for review participants: an optional current user plus three category
 * lists, each defaulting to empty, so a no-argument instance means nothing was found.
 */
package com.jetbrains.upsource.idea.users

import com.jetbrains.upsource.idea.client.FullUserInfo

class UsersForReviewFullInfo(val me: FullUserInfo? = null,
                             val suggestedUsers: List<FullUserInfo> = emptyList(),
                             val committers: List<FullUserInfo> = emptyList(),
                             val others: List<FullUserInfo> = emptyList())
