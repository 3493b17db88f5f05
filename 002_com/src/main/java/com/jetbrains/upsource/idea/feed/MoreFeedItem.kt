/*
 * Defines the single "show more" link item at the end of a feed, which asks the feed UI to load
 * more when activated.
 */
package com.jetbrains.upsource.idea.feed

import com.jetbrains.upsource.idea.UpsourceBundle

internal object MoreFeedItem : HyperlinkFeedItem(UpsourceBundle.message("show.more.action.text")) {

  /**
   * One shared type instance serves the singleton, so every MoreFeedItem reports the same type.
   */
  private val TYPE = FeedItemType()

  override fun getType(): FeedItemType = TYPE

  override fun actionPerformed(feedUI: FeedUI) {
    feedUI.moreClicked()
  }
}
