/*
 * Loads candidate participants for a review role. Usernames are fetched by category, or as a flat
 * list when the client lacks categories. They are then resolved in one presence-aware info request
 * and regrouped by category.
 */
package com.jetbrains.upsource.idea.users

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.ReviewParticipantRole
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer

object UsersUtilities {
  private val LOG = Logger.getInstance(UsersUtilities::class.java)

  fun loadUsersForReview(
    project: Project,
    connector: UpsourceConnector,
    projectId: String,
    reviewId: String,
    role: ReviewParticipantRole,
    query: String
  ): UsersForReviewFullInfo {
    val client = connector.client
    val users =
      if (client.supportsCategorizedUsersForReview()) {
        // The !! throws if the categorized call returns null.
        client.getCategorizedUsersForReview(projectId, reviewId, role, query, LoggingThrowableConsumer(LOG))!!
      }
      else {
        // Client without categorized users: wrap the flat user list
        NotCategorizedUsersForReview(client.getUsersForReview(projectId, reviewId, role, query, LoggingThrowableConsumer(LOG)))
      }

    val usersList = ArrayList<String>()
    users.me?.let { usersList.add(it) }
    usersList.addAll(users.suggestedUsers)
    usersList.addAll(users.committers)
    usersList.addAll(users.others)

    // Skips the info request entirely when no usernames came back.
    if (usersList.isEmpty()) return UsersForReviewFullInfo()

    // Errors here go to a notifying consumer, unlike the logging consumer used for the username
    // lookups.
    val usersFullInfo = connector.getUserInfosWithPresence(usersList, NotifyingThrowableConsumer(project, LOG))

    val info = users.me?.let { usersFullInfo[it] }
    // Usernames missing from the returned map are dropped, so a category can end up shorter than
    // the server's list, or empty.
    val suggested = users.suggestedUsers.mapNotNull { username -> usersFullInfo[username] }
    val committers = users.committers.mapNotNull { username -> usersFullInfo[username] }
    val others = users.others.mapNotNull { username -> usersFullInfo[username] }

    return UsersForReviewFullInfo(info, suggested, committers, others)
  }
}
