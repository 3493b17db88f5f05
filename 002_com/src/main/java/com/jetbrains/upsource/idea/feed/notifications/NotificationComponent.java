/*
 * Shows feed items as notifications in a scrollable vertical list, either one at a time
 * (collapsed) with an "N more" link, or all at once after `expand`. `setFeedItems` builds a new UI
 * for each item, loads avatars in the background, renders markdown, and only then swaps the new
 * components in and disposes the old UIs. Components in `myContentPanel` are index-aligned with
 * `myShownItems`. Subclasses handle closing, running out of notifications and marking items
 * viewed. `dispose` reports the selected item when collapsed, or every visible item when expanded.
 */
package com.jetbrains.upsource.idea.feed.notifications;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.InplaceButton;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil;
import com.jetbrains.upsource.idea.feed.FeedItem;
import com.jetbrains.upsource.idea.feed.NotificationFeedItem;
import com.jetbrains.upsource.idea.util.AvatarComponent;
import com.jetbrains.upsource.idea.util.AvatarsCache;
import com.jetbrains.upsource.idea.util.HtmlTextPane;
import com.jetbrains.upsource.idea.util.Util;

import icons.UpsourceIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NotificationComponent extends JPanel implements Disposable {
  private static final int GAP_BETWEEN_NOTIFICATIONS = 16;
  @NotNull private final Project myProject;
  /**
   * Last full list passed in; it can include items that produce no UI and are therefore not shown.
   */
  @NotNull private List<FeedItem> myFeedItems = Collections.emptyList();
  /**
   * Only the items that produced a UI, in the same order as the components in `myContentPanel`.
   */
  @NotNull private List<FeedItem> myShownItems = Collections.emptyList();
  /**
   * Keyed by event id; used to carry visibility across rebuilds and to collect the visible ids on
   * dispose.
   */
  @NotNull private Map<Object, FeedItemNotificationUI> myFeedEventId2Component = new HashMap<>();
  @NotNull private final JPanel myContentPanel = new NonOpaquePanel(new VerticalFlowLayout(0, 0, 0, true, false));
  @NotNull private final JTextPane myMarkReadAndShowMoreLink;
  @NotNull private final JScrollPane myScrollPane;

  /**
   * Only `expand` sets this, and nothing here resets it, so once expanded the component stays
   * expanded.
   */
  private boolean myExpanded = false;

  public NotificationComponent(@NotNull Project project) {
    super(new BorderLayout());
    myProject = project;
    myScrollPane = ScrollPaneFactory.createScrollPane(myContentPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    myScrollPane.setOpaque(false);
    myScrollPane.setBorder(null);
    myScrollPane.getViewport().setOpaque(false);
    myScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    add(myScrollPane, BorderLayout.CENTER);
    JPanel bottomPanel = new NonOpaquePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    bottomPanel.setBorder(JBUI.Borders.emptyTop(8));
    // Its text is set by `updateShowMoreLink`; activating the link expands the list.
    myMarkReadAndShowMoreLink = new HtmlTextPane("UPSOURCE_CUSTOM");
    myMarkReadAndShowMoreLink.setOpaque(false);
    myMarkReadAndShowMoreLink.setRequestFocusEnabled(false);
    myMarkReadAndShowMoreLink.setEditable(false);
    myMarkReadAndShowMoreLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      protected void hyperlinkActivated(HyperlinkEvent e) {
        expand();
      }
    });
    bottomPanel.add(myMarkReadAndShowMoreLink);
    add(bottomPanel, BorderLayout.SOUTH);
    InplaceButton closeButton = new InplaceButton(
        new IconButton(UpsourceBundle.message("close.action.title"), UpsourceIcons.CLOSE_NEW, UpsourceIcons.CLOSE_NEW_HOVERED), e -> onClose()
    );
    JPanel buttonPanel = new NonOpaquePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttonPanel.add(closeButton);
    add(buttonPanel, BorderLayout.NORTH);

    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Escape closes the notification; the event is consumed so it is not handled again
        // elsewhere.
        if (!e.isConsumed() && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          e.consume();
          onClose();
        }
      }
    });

    setBorder(JBUI.Borders.empty(3));
  }

  protected abstract void onClose();

  /**
   * `myFeedItems` is replaced at once, but the visible components and `myShownItems` change only
   * in the render callback, after avatars are loaded and markdown is rendered; `runAfter` receives
   * the items that were actually shown.
   */
  public void setFeedItems(@NotNull List<FeedItem> feedItems, @NotNull Consumer<List<FeedItem>> runAfter) {
    myFeedItems = feedItems;
    List<JComponent> newComponents = new ArrayList<>();
    Map<Object, FeedItemNotificationUI> feedEventId2Ui = new HashMap<>();
    List<FeedItem> filteredItems = buildNewUi(newComponents, feedEventId2Ui);
    // Items with a null avatar URL are dropped, and duplicate URLs collapse because the result is
    // a set.
    Set<String> avatarUrls = ContainerUtil.map2SetNotNull(filteredItems, FeedItem::getAvatarUrlForNotification);
    AvatarsCache.loadAvatarsInBackground(
        avatarUrls,
        urlAndSize2Image -> {
          for (FeedItemNotificationUI ui : feedEventId2Ui.values()) {
            ui.updateAvatars(urlAndSize2Image);
          }
          MarkdownUtil.render(
              myProject, newComponents, () -> {
                // The old components stay on screen until the new ones are fully ready; the old
                // UIs are disposed only at the moment they are replaced.
                myContentPanel.removeAll();
                Util.dispose(myFeedEventId2Component.values());
                myFeedEventId2Component = feedEventId2Ui;
                myShownItems = filteredItems;
                for (JComponent newComponent : newComponents) {
                  myContentPanel.add(newComponent);
                }
                myContentPanel.revalidate();
                myContentPanel.repaint();
                // When collapsed, visibility is reset to show only the first item. When expanded,
                // the visibility carried over in `buildNewUi` is kept, so newly arrived items stay
                // hidden. For example, 3 old visible items plus 2 new ones give "2 more".
                if (!myExpanded) {
                  showNotification(0);
                }
                else {
                  int invisibleComponentsCount = ContainerUtil.filter(newComponents, component -> !component.isVisible()).size();
                  updateShowMoreLink(invisibleComponentsCount);
                }
                runAfter.accept(filteredItems);
              }
          );
        },
        AvatarComponent.DEFAULT_SIZE
    );
  }

  @NotNull
  private List<FeedItem> buildNewUi(@NotNull List<JComponent> newComponentsToFill,
                                    @NotNull Map<Object, FeedItemNotificationUI> feedEventId2UiToFill) {
    boolean firstVisible = true;
    List<FeedItem> filteredItems = new ArrayList<>();
    for (FeedItem feedItem : myFeedItems) {
      // Items whose `createNotificationUI` returns null are skipped entirely, in both
      // `filteredItems` and the component list.
      FeedItemNotificationUI ui = feedItem.createNotificationUI(this, myProject, this);
      if (ui != null) {
        FeedItemNotificationUI oldUi = myFeedEventId2Component.get(feedItem.getEventId());
        JComponent component = ui.getComponent();
        // Visibility is inherited from the previous UI with the same event id, so new items start
        // hidden.
        component.setVisible(oldUi != null && oldUi.getComponent().isVisible());
        // The first visible component gets no top gap; each later one gets a 16-pixel empty top
        // border.
        updateBorder(component, firstVisible);
        if (component.isVisible())
          firstVisible = false;
        filteredItems.add(feedItem);
        newComponentsToFill.add(component);
        feedEventId2UiToFill.put(feedItem.getEventId(), ui);
      }
    }
    return filteredItems;
  }

  private void updateBorder(@NotNull JComponent component, boolean firstVisible) {
    component.setBorder(firstVisible ? null : JBUI.Borders.emptyTop(GAP_BETWEEN_NOTIFICATIONS));
  }

  /**
   * Hides every component except `index`; the link counts those after it. For example, with 5
   * components and index 1, the link reads "3 more".
   */
  protected void showNotification(int index) {
    boolean firstVisible = true;
    for (int i = 0; i < myContentPanel.getComponentCount(); ++i) {
      JComponent component = (JComponent)myContentPanel.getComponent(i);
      component.setVisible(i == index);
      updateBorder(component, firstVisible);
      if (component.isVisible())
        firstVisible = false;
    }
    updateShowMoreLink(getNotificationCount() - index - 1);
  }

  private void updateShowMoreLink(int moreNotificationCount) {
    if (moreNotificationCount > 0) {
      myMarkReadAndShowMoreLink.setText("<html><a href='#'><strong>" + moreNotificationCount + " more</strong></a></html>");
      myMarkReadAndShowMoreLink.setVisible(true);
    }
    else
      myMarkReadAndShowMoreLink.setVisible(false);
  }

  @Nullable
  private FeedItem getSelectedItem() {
    int index = getSelectedNotificationIndex();
    // Bounds check on myShownItems, which is aligned by index with the panel's components.
    return index >= 0 && index < myShownItems.size() ? myShownItems.get(index) : null;
  }

  protected void expand() {
    myExpanded = true;
    for (int i = 0; i < myContentPanel.getComponentCount(); ++i) {
      JComponent component = (JComponent) myContentPanel.getComponent(i);
      component.setVisible(true);
      updateBorder(component, i == 0);
    }
    updateShowMoreLink(0);
  }

  public void showNextNotification() {
    if (!myExpanded) {
      int index = getSelectedNotificationIndex();
      // When no component is visible (-1), or the last one is already shown, `onAllRead` is called
      // instead of advancing. When expanded, this method does nothing.
      if (index >= 0 && index < getNotificationCount() - 1)
        showNotification(index + 1);
      else
        onAllRead();
    }
  }

  protected abstract void onAllRead();

  public abstract void viewNotificationItem(@NotNull List<Object> eventIds);

  private int getNotificationCount() {
    return myContentPanel.getComponentCount();
  }

  private int getSelectedNotificationIndex() {
    // When expanded there is no single selection, so the result is always -1.
    if (!myExpanded) // no selection
      for (int i = 0; i < myContentPanel.getComponentCount(); ++i) {
        Component component = myContentPanel.getComponent(i);
        if (component.isVisible())
          return i;
      }
    return -1;
  }

  @Override
  public void dispose() {
    // When collapsed, only the one visible item is reported, and only if it is a
    // `NotificationFeedItem`.
    if (!myExpanded) {
      FeedItem item = getSelectedItem();
      if (item instanceof NotificationFeedItem) {
        viewNotificationItem(Collections.singletonList(item.getEventId()));
      }
    }
    else {
      List<Object> eventIdsToView = new ArrayList<>();
      // When expanded, every item whose component is visible is reported, so items that arrived
      // later and stayed hidden are not.
      for (Map.Entry<Object, FeedItemNotificationUI> entry : myFeedEventId2Component.entrySet()) {
        Object feedEventId = entry.getKey();
        FeedItemNotificationUI ui = entry.getValue();
        if (ui.getComponent().isVisible())
          eventIdsToView.add(feedEventId);
      }
      if (!eventIdsToView.isEmpty())
        viewNotificationItem(eventIdsToView);
    }
  }

  public boolean isExpanded() {
    return myExpanded;
  }

  public int getPreferredHeight() {
    // Swaps the scroll pane's own preferred height for the full content height, giving the height
    // needed to show everything without scrolling. For example, an overall preferred height of
    // 200, a scroll pane of 120 and content of 300 give 380.
    return getPreferredSize().height - myScrollPane.getPreferredSize().height + myContentPanel.getPreferredSize().height;
  }
}
