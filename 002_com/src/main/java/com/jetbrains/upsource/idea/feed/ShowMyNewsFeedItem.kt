/*
 * Hyperlink feed item with the localized "show my news" label; clicking it acts only when the feed
 * UI is UpsourceFeedToolWindowPanel.MyFeedUI.
 */
package com.jetbrains.upsource.idea.feed

import com.jetbrains.upsource.idea.UpsourceBundle

object ShowMyNewsFeedItem : HyperlinkFeedItem(UpsourceBundle.message("show.my.news.action.text")) {

  private val TYPE = FeedItemType()

  override fun getType(): FeedItemType {
    return TYPE
  }

  override fun actionPerformed(feedUI: FeedUI) {
    if (feedUI is UpsourceFeedToolWindowPanel.MyFeedUI) {
      feedUI.showMyNewsClicked()
    }
  }

}
