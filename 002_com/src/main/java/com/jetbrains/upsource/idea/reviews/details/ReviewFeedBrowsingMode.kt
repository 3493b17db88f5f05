/*
 * Defines the review feed browsing modes; each mode's toString returns its localized label from
 * the bundle.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.jetbrains.upsource.idea.UpsourceBundle.message

enum class ReviewFeedBrowsingMode(private val presentableName : String) {
    ALL(message("review.feed.browsing.mode.all")),
    DISCUSSIONS(message("review.feed.browsing.mode.discussions")),
    UNRESOLVED_DISCUSSIONS(message("review.feed.browsing.mode.unresolved.discussions"));

    override fun toString(): String = presentableName

}
