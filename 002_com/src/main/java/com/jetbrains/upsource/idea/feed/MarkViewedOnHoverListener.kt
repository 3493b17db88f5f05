/*
 * Marks a notification feed item as viewed as soon as the mouse pointer enters a component this
 * listener is attached to.
 */
package com.jetbrains.upsource.idea.feed

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class MarkViewedOnHoverListener(private val feedItem: NotificationFeedItem): MouseAdapter() {
  override fun mouseEntered(e: MouseEvent?) {
    // Checking and consuming the event means the item is marked viewed at most once per event,
    // even if several listeners get it.
    if (!e!!.isConsumed) {
      e.consume()
      feedItem.viewItem()
    }
  }
}
