/*
 * Lists the notification kinds; each constant carries a readable label, which toString returns in
 * place of the constant name.
 */
package com.jetbrains.upsource.idea.feed.notifications

enum class NotificationType(private val text: String) {
  REVIEW_STATE_CHANGED("Review created, closed or reopened"),
  REVIEW_PARTICIPANTS_CHANGED("Review participants changed"),
  REVIEW_ACCEPTED_OR_CONCERN_RAISED("Review accepted or concern raised"),
  REVIEW_REVISIONS_CHANGED("Review revisions changed"),
  COMMENTS("Comments");

  override fun toString() = text
}
