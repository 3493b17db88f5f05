/*
 * Link handler for items shown as pop-up notifications. It adds the owning notification
 * component's bookkeeping to the feed's own link handling, so each link click counts the item as
 * seen there as well.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.feed.notifications.NotificationComponent
import javax.swing.event.HyperlinkEvent

class NotificationHyperlinkListener(private val mainComponent: NotificationComponent,
                                                          private val feedItem: NotificationFeedItem,
                                                          project: Project) : FeedHyperlinkListener(project) {

  override fun hyperlinkActivated(e: HyperlinkEvent) {
    super.hyperlinkActivated(e)
    // Super handles the link first; then the item's event id is marked viewed as a one-element
    // list and the next notification is shown.
    mainComponent.viewNotificationItem(listOf(feedItem.eventId))
    mainComponent.showNextNotification()
  }
}
