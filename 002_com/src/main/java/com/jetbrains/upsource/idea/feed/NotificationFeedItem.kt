/*
 * Feed entry for one server notification, holding its html text and an optional avatar url. It can
 * be shown in two places: as a row in the feed (MyUI) and as a pop-up notification
 * (MyFeedItemNotificationUI). Both views are filled by fillContent and get their avatar image
 * through updateAvatar, from a map keyed by url and the default size. Viewing is recorded in the
 * project's notifications manager by event id. The feed row reads that state back whenever its
 * background is asked for, so hovering, link clicks and markRead all feed into its color.
 */
package com.jetbrains.upsource.idea.feed

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.ui.IdeBorderFactory
import com.jetbrains.upsource.idea.feed.notifications.FeedItemNotificationUI
import com.jetbrains.upsource.idea.feed.notifications.IdeNotificationsManager
import com.jetbrains.upsource.idea.feed.notifications.NotificationComponent
import com.jetbrains.upsource.idea.feed.notifications.NotificationType
import com.jetbrains.upsource.idea.util.AvatarComponent
import com.jetbrains.upsource.idea.util.HtmlTextPane

import java.awt.BorderLayout
import java.awt.Color
import java.awt.image.BufferedImage

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.HyperlinkListener

class NotificationFeedItem(private val project: Project, private val id: String, date: Long,
                           private val notificationType: NotificationType, val html: String,
                           private val avatarUrl: String?) : FeedItem() {

  override fun getType(): FeedItemType = NotificationFeedItemType.INSTANCE

  override fun getId(): Any = id

  override fun createUI(project: Project, feedComponent: FeedUI): FeedItemUI = MyUI(project)

  override fun getNotificationType(): NotificationType = notificationType

  override fun createNotificationUI(parentDisposable: Disposable, project: Project,
                                    mainComponent: NotificationComponent): FeedItemNotificationUI =
    MyFeedItemNotificationUI(project, mainComponent)

  /**
   * Empty set when there is no avatar url, a one-element set otherwise.
   */
  override fun getAvatarUrls(): Set<String> = setOfNotNull(avatarUrl)

  override fun getAvatarUrlForNotification(): String? = avatarUrl

  fun viewItem() {
    // Records the base class's eventId, not the notification id held in id, as a one-element list.
    IdeNotificationsManager.getInstance(project).viewNotificationFeedItems(listOf(eventId))
  }

  // Avatar on the left (when the item has one), the html text beside it.
  private fun fillContent(panel: JPanel, avatar: AvatarComponent, listener: HyperlinkListener): HtmlTextPane {
    val textPane = HtmlTextPane("UPSOURCE_CUSTOM")
    // Transparent, so the surrounding panel's background shows behind the text, and read-only, so
    // only its links react to the user.
    textPane.isOpaque = false
    textPane.isEditable = false
    textPane.text = "<html>$html</html>"
    textPane.addHyperlinkListener(listener)
    // Without an avatar url, the avatar component is never added and the text gets no left margin,
    // so the text starts at the panel's edge.
    if (avatarUrl != null) {
      panel.add(avatar, BorderLayout.WEST)
      textPane.border = IdeBorderFactory.createEmptyBorder(0, FeedUI.AVATAR_RIGHT_MARGIN, 0, 0)
    }
    panel.add(textPane, BorderLayout.CENTER)
    return textPane
  }

  private fun updateAvatar(avatar: AvatarComponent, urlAndSize2Image: Map<Pair<String, Int>, BufferedImage>) {
    // A null avatar url returns early through the elvis. If the map has no image for this url at
    // the default size, the current avatar image stays as it is.
    val image = urlAndSize2Image[Pair.create(avatarUrl ?: return, AvatarComponent.DEFAULT_SIZE)]
    if (image != null) avatar.setImage(image)
  }

  /**
   * Feed row view. Its panel asks backgroundColor on every background read, and setSelected only
   * stores the flag and repaints.
   */
  inner class MyUI(project: Project) : FeedItemUI() {
    private val avatar = AvatarComponent()
    private val panel = FeedItemBackgroundPanel(this, BorderLayout())
    private var selected = false

    init {
      val textPane = fillContent(panel, avatar, FeedHyperlinkListener(project))
      // Clicks on the text select the item through the panel's listener.
      textPane.addMouseListener(ParentMouseEventForwarder())
      // Attached to both the text and the panel, so entering over either one marks the item
      // viewed.
      textPane.addMouseListener(MarkViewedOnHoverListener(this@NotificationFeedItem))
      panel.addMouseListener(MarkViewedOnHoverListener(this@NotificationFeedItem))
      FeedItemUI.setDefaultBorder(panel)
    }

    /**
     * Selection wins only when a selection color is available; otherwise viewed items get the
     * content background and unviewed ones the unread background. For example, a selected,
     * unviewed item with a null selection color is drawn as unread.
     */
    val backgroundColor: Color
      get() {
        if (selected) {
          val selectedColor = FeedUI.getSelectionBackgroundColor(panel)
          if (selectedColor != null) return selectedColor
        }
        val viewed = IdeNotificationsManager.getInstance(project).isNotificationFeedItemViewed(eventId)
        return if (viewed) FeedUI.CONTENT_PANEL_BACKGROUND else FeedUI.UNREAD_BACKGROUND
      }

    override fun getComponent(): JComponent = panel

    /**
     * The repaint makes the panel read backgroundColor again with the new flag.
     */
    override fun setSelected(value: Boolean) {
      selected = value
      panel.repaint()
    }

    override fun getItem(): NotificationFeedItem = this@NotificationFeedItem

    /**
     * Marking read does the same as hovering: it records the event id as viewed.
     */
    override fun markRead() = viewItem()

    override fun updateAvatars(urlAndSize2Image: Map<Pair<String, Int>, BufferedImage>) = updateAvatar(avatar, urlAndSize2Image)
  }

  /**
   * Pop-up notification view with the same content in a transparent panel. Its links go through
   * NotificationHyperlinkListener, and it has no hover listeners, so here the item is marked
   * viewed only through a link.
   */
  private inner class MyFeedItemNotificationUI(project: Project, mainComponent: NotificationComponent) : FeedItemNotificationUI() {
    private val avatar = AvatarComponent()
    private val component = JPanel(BorderLayout())

    init {
      component.isOpaque = false
      fillContent(component, avatar, NotificationHyperlinkListener(mainComponent, this@NotificationFeedItem, project))
    }

    override fun getComponent(): JComponent = component

    override fun updateAvatars(urlAndSize2Image: Map<Pair<String, Int>, BufferedImage>) = updateAvatar(avatar, urlAndSize2Image)
  }
}
