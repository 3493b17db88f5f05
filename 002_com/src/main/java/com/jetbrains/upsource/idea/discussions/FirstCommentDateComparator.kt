/*
 * Sorts file discussions oldest first by comparing their first comments' dates as Long values.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.client.DiscussionInFile

/**
 * Orders discussions by their first comment's date; a discussion without comments sorts as date 0,
 * before all others.
 */
class FirstCommentDateComparator : Comparator<DiscussionInFile> {
  override fun compare(a: DiscussionInFile, b: DiscussionInFile): Int {
    // For example, first dates 200 and 100 give a positive result, so the second discussion sorts
    // first.
    return compareValues(a.comments.firstOrNull()?.date ?: 0L,
                         b.comments.firstOrNull()?.date ?: 0L)
  }
}
