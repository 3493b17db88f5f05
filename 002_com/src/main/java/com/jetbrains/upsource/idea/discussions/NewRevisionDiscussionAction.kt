/*
 * Subclass of NewFeedDiscussionAction that reads the target revision from the revision feed UI
 * each time it is asked, rather than caching it.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.feed.NewFeedDiscussionAction

/**
 * New-discussion action bound to the revision currently shown in feedUI.
 */
class NewRevisionDiscussionAction(
  private val feedUI: ShowRevisionDiscussionsAction.MyFeedUI
) : NewFeedDiscussionAction(feedUI) {
  override fun getRevisionId(): String? {
    // May be null until the feed UI has a revision.
    return feedUI.revisionId
  }
}
