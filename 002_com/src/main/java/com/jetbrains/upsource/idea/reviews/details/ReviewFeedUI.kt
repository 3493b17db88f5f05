/*
 * Keeps the full list of feed items for one review and shows a filtered subset of it in the
 * inherited feed view, according to a browsing mode that is read from and saved to application
 * properties. Whole lists come in with a has-more flag, while single updates, additions and
 * removals edit unfilteredItems in place. Each refilter reports the current discussion count to
 * the provider. Items reach the view only while isVisible is true, so show() replays the stored
 * list the first time the panel becomes visible.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion
import com.jetbrains.upsource.idea.feed.DiscussionFeedItem
import com.jetbrains.upsource.idea.feed.FeedItem
import com.jetbrains.upsource.idea.feed.FeedItemType
import com.jetbrains.upsource.idea.feed.FeedUI
import com.jetbrains.upsource.idea.feed.NewFeedDiscussionAction
import com.jetbrains.upsource.idea.util.EnumBasedComboBoxAction

import javax.swing.JComponent

class ReviewFeedUI(project : Project,
                   private val reviewId: String,
                   private val reviewFeedUIProvider: ReviewFeedUIProvider,
                   var isVisible: Boolean
) : FeedUI(project) {

  var unfilteredItems : MutableList<FeedItem> = mutableListOf()
  private var hasMore = false
  /**
   * Read once at construction from the saved property; afterwards only the combo box action
   * changes it.
   */
  private var browsingMode = getBrowsingMode()

  init {
    myRootPanel.border = IdeBorderFactory.createBorder(3)
    // Ties the disposal of this UI to the provider's disposal.
    Disposer.register(reviewFeedUIProvider, this)
  }

  fun show() {
    if (!isVisible) {
      isVisible = true
      filterAndSetFeedItems()
    }
  }

  override fun moreClicked() {
    reviewFeedUIProvider.showMoreFeed()
  }

  override fun updateFeedItem(item : FeedItem) {
    super.updateFeedItem(item)
    updateFeedItemInternal(item)
  }

  /**
   * Returns false when no stored item has the same id, which lets updateOrAddFeedItem decide
   * whether to append.
   */
  private fun updateFeedItemInternal(item: FeedItem): Boolean {
    val index = unfilteredItems.indexOfFirst { item.id == it.id }
    if (index >= 0) {
      unfilteredItems[index] = item
      filterAndSetFeedItems()
      return true
    }
    return false
  }

  override fun removeFeedItem(feedItemId: Any) {
    super.removeFeedItem(feedItemId)

    val index = unfilteredItems.indexOfFirst { feedItemId == it.id }
    if (index >= 0) {
      unfilteredItems.removeAt(index)
      // Removal reports the new discussion count directly instead of calling the refilter.
      reviewFeedUIProvider.fireDiscussionCountChanged(unfilteredItems.count { it is DiscussionFeedItem })
    }
  }

  override fun fillToolbarActions(group: DefaultActionGroup, types: Collection<FeedItemType>) {
    group.add(object: NewFeedDiscussionAction(this) {
      override fun getReviewId() = this@ReviewFeedUI.reviewId
    })
    super.fillToolbarActions(group, types)
  }

  override fun createRightToolbar() : JComponent? {
    val group = DefaultActionGroup()
    fillRightToolbarActions(group)
    val toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true)
    toolbar.isReservePlaceAutoPopupIcon = false
    return toolbar.component
  }


  private fun fillRightToolbarActions(group: DefaultActionGroup) {
    group.add(MyShowDiscussionsOnlyCheckboxAction())
  }

  fun updateOrAddFeedItem(feedItem: FeedItem) {
    // An item with an unknown id is appended only when hasMore is false; while more items remain
    // to load, it is not added.
    if (!updateFeedItemInternal(feedItem) && !hasMore) {
      unfilteredItems.add(feedItem)
      filterAndSetFeedItems()
    }
  }

  fun filterAndSetFeedItems(feedItemsAndHasMore: Pair<List<FeedItem>, Boolean>?) {
    // A null pair clears the stored list and sets hasMore to false.
    unfilteredItems = feedItemsAndHasMore?.first.orEmpty().toMutableList()
    hasMore = feedItemsAndHasMore?.second ?: false
    filterAndSetFeedItems()
  }

  private fun filterAndSetFeedItems() {
    val discussionsFeedItems = unfilteredItems.filterIsInstance<DiscussionFeedItem>()
    reviewFeedUIProvider.fireDiscussionCountChanged(discussionsFeedItems.size)
    if (isVisible) {
      when (browsingMode) {
        ReviewFeedBrowsingMode.ALL -> setFeedItems(unfilteredItems, hasMore)
        ReviewFeedBrowsingMode.DISCUSSIONS -> setFeedItems(discussionsFeedItems, hasMore)
        // Keeps discussions whose isResolved is false or null, including those whose discussion is
        // not a LoadedDiscussion; only an explicit true hides an item.
        ReviewFeedBrowsingMode.UNRESOLVED_DISCUSSIONS -> setFeedItems(
          discussionsFeedItems.filter { (it.discussion as? LoadedDiscussion)?.isResolved != true }, hasMore)
      }
    }
  }

  private inner class MyShowDiscussionsOnlyCheckboxAction
    : EnumBasedComboBoxAction<ReviewFeedBrowsingMode>(ReviewFeedBrowsingMode.values(), browsingMode), DumbAware
  {

    override fun itemChosen(selectionChanged: Boolean) {
      // Acts only on a real change: it saves the mode name, refilters the stored items right away,
      // and then asks the provider to update the feed.
      if (browsingMode != selectedItem) {
        browsingMode = selectedItem as ReviewFeedBrowsingMode
        PropertiesComponent.getInstance().setValue(REVIEW_FEED_MODE, browsingMode.name)
        filterAndSetFeedItems()
        reviewFeedUIProvider.requestFeedUpdating()
      }
    }

    override fun createCustomComponent(presentation: Presentation): JComponent = NonOpaquePanel(super.createCustomComponent(presentation)).apply {
      border = JBUI.Borders.emptyRight(2)
    }
  }
}

private const val REVIEW_FEED_MODE = "UPSOURCE_REVIEW_FEED_MODE"
/**
 * A missing value, or a stored name that is no longer an enum constant (valueOf throws,
 * runCatching turns it into null), falls back to ALL.
 */
private fun getBrowsingMode() : ReviewFeedBrowsingMode = PropertiesComponent.getInstance().getValue(REVIEW_FEED_MODE)
    ?.let { kotlin.runCatching { ReviewFeedBrowsingMode.valueOf(it) }.getOrNull() }
  ?: ReviewFeedBrowsingMode.ALL
