package com.jetbrains.upsource.idea.feed.notifications;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.SingleAlarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.DiscussionChange;
import com.jetbrains.upsource.idea.client.DiscussionInFeed;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.FeedItemDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.markdown.CommentLabel;
import com.jetbrains.upsource.idea.events.DiscussionUpdatedEventDescriptor;
import com.jetbrains.upsource.idea.events.FeedChangedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.feed.FeedContext;
import com.jetbrains.upsource.idea.feed.FeedItem;
import com.jetbrains.upsource.idea.feed.FeedItemsCreatingParams;
import com.jetbrains.upsource.idea.feed.FeedUtil;
import com.jetbrains.upsource.idea.util.FeedItemDescriptorUtilities;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;
import com.jetbrains.upsource.idea.util.UtilitiesSpecific;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdeNotificationsManager extends UpsourceProjectService {

  private static final Logger LOG = Logger.getInstance(IdeNotificationsManager.class);

  public static final int MAX_FEED_ITEMS_COUNT = 50;
  private static final JBColor NOTIFICATION_BACKGROUND_COLOR = new JBColor(new Color(0xEBFFF6), new Color(0x425046));

  @NotNull
  private List<FeedItemDescriptor> myFeedItems = new ArrayList<FeedItemDescriptor>();

  @NotNull
  private final Set<Object> myUnreadNotificationFeedEventIds = new HashSet<Object>();
  @NotNull
  private final Set<Object> myNotNotifiedFeedEventIds = new HashSet<Object>();

  private boolean myFirstFeedLoading = true;

  @Nullable
  private Disposable myDiscussionSubscriptionsDisposable;

  @Nullable
  private JBPopup myNotificationPopup;

  @Nullable
  private NotificationComponent myNotificationPopupComponent;

  @NotNull
  private Set<Object> myFeedEventIdsInPopup = Collections.emptySet();

  private final List<FeedItemDescriptor> myNewItems = new ArrayList<FeedItemDescriptor>();
  private final SingleAlarm myNewItemsHandlingAlarm;
  private final SingleAlarm myPopupBoundsUpdatingAlarm;
  private final SimpleUpdaterWithoutParams myNotificationReporter;
  private final List<Runnable> myViewedItemsChangedListeners = new ArrayList<Runnable>();

  public IdeNotificationsManager(@NotNull Project project) {
    super(project);
    // New feed events are batched: each arrival restarts this 2000 ms timer, so a burst of events
    // is processed once after two quiet seconds.
    myNewItemsHandlingAlarm = new SingleAlarm(() -> {
      handleNewFeedItems();
    }, 2000, this);
    // A short follow-up pass that re-measures the popup after layout has settled; it passes false
    // so it does not keep rescheduling itself.
    myPopupBoundsUpdatingAlarm = new SingleAlarm(() -> updatePopupBounds(false), 30, this);
    myNotificationReporter = new SimpleUpdaterWithoutParams(this, null) {
      @Override
      protected void performUpdate(@NotNull Runnable runAfter) {
        reportNotificationAboutNewItems(runAfter);
      }
    };
  }

  @NotNull
  public static IdeNotificationsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, IdeNotificationsManager.class);
  }

  @Override
  public void initialize() {
    UpsourceEventsManager uem = UpsourceEventsManager.getInstance(myProject);
    if (uem == null) {
      return;
    }
    uem.addListener(new FeedChangedEventDescriptor(true), new UpsourceEventListener<FeedItemDescriptor>() {
      @Override
      public void onEventTriggered(@Nullable FeedItemDescriptor newItem) {
        if (newItem != null) {
          myNewItems.add(newItem);
          // Restarting the alarm rather than handling at once lets several events coalesce into
          // one subscription update and one popup refresh.
          myNewItemsHandlingAlarm.cancelAndRequest();
        }
      }

      @Override
      public void onResubscribed() {
        // After the event stream reconnects, events may have been missed, so the whole feed is
        // reloaded rather than relying on incremental updates.
        reloadFeed();
      }
    });
    reloadFeed();
  }

  private void handleNewFeedItems() {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    String projectId = settings != null ? settings.getProjectId() : null;
    // Queued items stay in myNewItems when no project id is configured and are handled on the next
    // successful pass.
    if (projectId == null) return;
    for (FeedItemDescriptor itemDescriptor : myNewItems) {
      doHandleNewItem(itemDescriptor);
    }
    myNewItems.clear();

    updateDiscussionSubscriptions();
    fireViewedItemsChanged();
    // The reporter serializes popup updates; each update must call runAfter exactly once, which is
    // why every exit path below runs it.
    myNotificationReporter.requestUpdating();
  }

  private void doHandleNewItem(@NotNull FeedItemDescriptor newItem) {
    Object newFeedEventId = getFeedEventId(newItem);

    // A discussion item is keyed by its discussion id plus first unread comment id, so a newer
    // event for the same thread replaces the older entry instead of adding a second one.
    myFeedItems.removeIf(feedItem -> newFeedEventId.equals(getFeedEventId(feedItem)));

    DiscussionInFile discussion = FeedItemDescriptorUtilities.getDiscussionInFile(newItem);
    // Only items that are not file discussions are tracked as unread notifications; note the raw
    // descriptor id is stored here, while the not-notified set below uses the derived event id.
    if (discussion == null) {
      myUnreadNotificationFeedEventIds.add(newItem.getId());
    }

    myNotNotifiedFeedEventIds.add(newFeedEventId);

    // Newest items go first, so trimming the tail drops the oldest; one add per call means
    // removing a single element keeps the size at most MAX_FEED_ITEMS_COUNT.
    myFeedItems.add(0, newItem);

    if (myFeedItems.size() > MAX_FEED_ITEMS_COUNT) {
      myFeedItems.remove(myFeedItems.size() - 1);
    }
  }

  public void addUnreadItemsChangedListener(@NotNull Runnable listener, @Nullable Disposable disposable) {
    synchronized (myViewedItemsChangedListeners) {
      myViewedItemsChangedListeners.add(listener);
    }
    if (disposable != null) {
      Disposer.register(disposable, () -> {
        synchronized (myViewedItemsChangedListeners) {
          myViewedItemsChangedListeners.remove(listener);
        }
      });
    }
  }

  private void fireViewedItemsChanged() {
    synchronized (myViewedItemsChangedListeners) {
      for (Runnable listener : myViewedItemsChangedListeners) {
        listener.run();
      }
    }
  }

  private void reportNotificationAboutNewItems(@NotNull final Runnable runAfter) {
    // Items already in the open popup are included again so the popup is rebuilt with the full
    // current set, not just the newest arrivals.
    final List<FeedItemDescriptor> newItems = ContainerUtil.filter(myFeedItems, descriptor -> {
      Object feedEventId = getFeedEventId(descriptor);
      return myFeedEventIdsInPopup.contains(feedEventId) || myNotNotifiedFeedEventIds.contains(feedEventId);
    });
    if (newItems.isEmpty()) {
      runAfter.run();
      return;
    }
    // Feed items are built on a background thread because creating them may contact the server
    // through the connector.
    AuthManager.getUpsourceConnector(myProject, (UpsourceConnector connector) -> {
      if (connector == null) {
        runAfter.run();
        return;
      }
      Util.runInBackground(myProject, new SimpleTask() {
        private List myFeedItems;

        @Override
        public void run() {
          myFeedItems = FeedUtil.INSTANCE.createFeedItems(myProject, connector, newItems,
                                                          new FeedItemsCreatingParams(FeedContext.DEFAULT, true, true, true));
        }

        @Override
        public void applyResults() {
          // The project can be disposed while the background task runs, so results are dropped in
          // that case.
          if (myFeedItems == null || myFeedItems.isEmpty() || myProject.isDisposed()) {
            runAfter.run();
            return;
          }
          showNotificationPopup(myFeedItems, runAfter);
        }
      });
    }, false);
  }

  @Nullable
  private CustomStatusBarWidget getWidget() {
    StatusBar statusBar = WindowManager.getInstance().getStatusBar(myProject);
    final StatusBarWidget widget = statusBar != null ? statusBar.getWidget("upsource_connection_status") : null;
    return widget instanceof CustomStatusBarWidget ? (CustomStatusBarWidget)widget : null;
  }

  private void showNotificationPopup(@NotNull final List<FeedItem> feedItems, @NotNull Runnable runAfter) {
    for (FeedItem feedItem : feedItems) {
      // Items count as notified even if filtering below hides them, so they are not offered again
      // on the next report.
      myNotNotifiedFeedEventIds.remove(feedItem.getEventId());
    }

    final CustomStatusBarWidget widget = getWidget();
    UpsourceGlobalSettings.MyState state = UpsourceGlobalSettings.getInstance().getState();
    // With no status bar widget the popup has no anchor; with the indicator turned off in global
    // settings nothing is shown.
    if (widget == null || state == null || !state.isShowIndicator()) {
      runAfter.run();
      return;
    }
    final Set<String> notificationTypes = state.getNotificationTypes();
    List<FeedItem> filteredFeedItems = ContainerUtil.filter(feedItems, feedItem -> {
      final NotificationType type = feedItem.getNotificationType();
      return type != null && notificationTypes.contains(type.name());
    });
    if (filteredFeedItems.isEmpty()) {
      runAfter.run();
      return;
    }

    // A popup is created only when none is open; otherwise the existing component receives the new
    // items and is resized.
    if (myNotificationPopup == null || myNotificationPopup.isDisposed()) {
      final NotificationComponent component = new NotificationComponent(myProject) {
        private static final long serialVersionUID = -179119390215866355L;

        @Override
        protected void onClose() {
          if (myNotificationPopup != null) {
            myNotificationPopup.closeOk(null);
          }
        }

        @Override
        protected void showNotification(int count) {
          super.showNotification(count);
          updatePopupBounds(true);
        }

        @Override
        protected void expand() {
          super.expand();
          updatePopupBounds(true);
        }

        @Override
        public void viewNotificationItem(@NotNull List<Object> itemId) {
          myUnreadNotificationFeedEventIds.removeAll(itemId);
          fireViewedItemsChanged();
        }

        @Override
        protected void onAllRead() {
          onClose();
        }
      };

      component.setBackground(NOTIFICATION_BACKGROUND_COLOR);
      setFeedItems(component, filteredFeedItems, filteredItems -> {
        if (!filteredItems.isEmpty()) {
          doShowNotificationPopup(component, widget);
        }
      }, runAfter);
    }
    else {
      if (myNotificationPopupComponent == null) {
        // An open popup must always have its component set, since both are assigned and cleared
        // together.
        LOG.error("incorrect state");
        runAfter.run();
        return;
      }
      setFeedItems(myNotificationPopupComponent, filteredFeedItems, filteredItems -> updatePopupBounds(true), runAfter);
    }
  }

  private void setFeedItems(@NotNull NotificationComponent component,
                            @NotNull List<FeedItem> feedItems,
                            @NotNull final Consumer<List<FeedItem>> runOnFiltered,
                            @NotNull Runnable runAfter) {
    component.setFeedItems(feedItems, (List<FeedItem> filteredItems) -> {
      // Recorded before runAfter so the next report sees which event ids are on screen.
      myFeedEventIdsInPopup = ContainerUtil.map2Set(filteredItems, FeedItem::getEventId);
      runOnFiltered.accept(filteredItems);
      runAfter.run();
    });
  }

  private void doShowNotificationPopup(@NotNull NotificationComponent component, @NotNull final CustomStatusBarWidget widget) {
    myNotificationPopupComponent = component;
    myNotificationPopup = UtilKt.createComponentPopupBuilder(component, component)
      .setBorderColor(new JBColor(Gray._180, Gray._110))
      .setCancelOnClickOutside(false)
      .setCancelOnWindowDeactivation(false)
      .setShowShadow(false)
      .setProject(myProject)
      .createPopup();
    // The component is disposed with the popup, and the close listener clears all popup state so
    // the next report builds a fresh one.
    Disposer.register(myNotificationPopup, component);
    myNotificationPopup.addListener(new JBPopupListener.Adapter() {
      @Override
      public void onClosed(@NotNull LightweightWindowEvent event) {
        myFeedEventIdsInPopup = Collections.emptySet();
        myNotificationPopup = null;
        myNotificationPopupComponent = null;
      }
    });

    final JComponent widgetComponent = widget.getComponent();
    myNotificationPopup.show(getTargetPopupPoint(widgetComponent));
    updatePopupBounds(true);

    // The bounds update above may indirectly close the popup and null this field, so it is checked
    // again.
    if (myNotificationPopup != null) {
      if (!myProject.isDisposed()) {
        // Tying the popup to the project closes it when the project closes; if the project is
        // already gone it is disposed at once.
        Disposer.register(myProject, myNotificationPopup);
        final JRootPane rootPane = UIUtil.getRootPane(widgetComponent);
        if (rootPane != null) {
          final ComponentListener listener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              updatePopupBounds(true);
            }
          };
          rootPane.addComponentListener(listener);
          // The resize listener lives on the root pane, which outlives the popup, so it is removed
          // when the popup is disposed.
          Disposer.register(myNotificationPopup, () -> rootPane.removeComponentListener(listener));
        }

        CommentLabel.Companion.addListener(component, commentLabels -> updatePopupBounds(true), myNotificationPopup);
      }
      else {
        Disposer.dispose(myNotificationPopup);
      }
    }
  }

  @NotNull
  private RelativePoint getTargetPopupPoint(@NotNull JComponent widgetComponent) {
    return new RelativePoint(widgetComponent, new Point(12, 6));
  }

  /**
   * Places the popup in the bottom right corner of the tool window layered pane, sized to its
   * content but capped.
   */
  private void updatePopupBounds(boolean scheduleOneMore) {
    if (myNotificationPopup == null || myNotificationPopupComponent == null) {
      return;
    }

    CustomStatusBarWidget localWidget = getWidget();
    if (localWidget == null) {
      return;
    }
    JRootPane rootPane = UIUtil.getRootPane(localWidget.getComponent());
    if (rootPane == null) {
      return;
    }
    JComponent layeredPane = UtilitiesSpecific.getToolWindowLayeredPane(rootPane);
    if (layeredPane == null) {
      return;
    }

    Dimension layeredPaneSize = layeredPane.getSize();

    // Expanded uses three quarters of the pane height; collapsed uses a quarter but at least 250
    // scaled pixels. For a 1000 px pane: 750 expanded, 250 collapsed.
    int height = myNotificationPopupComponent.isExpanded()
                 ? layeredPaneSize.height / 4 * 3
                 : Math.max(JBUI.scale(250), layeredPaneSize.height / 4);

    Insets insets = myNotificationPopup.getContent().getInsets();
    // Width is capped at 330 scaled pixels and height at the computed limit; both exclude the
    // popup content insets.
    int width = Math.min(JBUI.scale(330), myNotificationPopupComponent.getPreferredSize().width - insets.left - insets.right);
    int height1 = Math.min(height, myNotificationPopupComponent.getPreferredHeight() - insets.top - insets.bottom);

    // anchor the popup to the bottom right corner of the layered pane
    Point point = new Point(layeredPaneSize.width - JBUI.scale(3), layeredPaneSize.height - JBUI.scale(3));

    SwingUtilities.convertPointToScreen(point, layeredPane);

    // The point is the bottom right corner, so subtracting the size moves it to the top left that
    // setLocation expects.
    point.x -= width;
    point.y -= height1;
    myNotificationPopup.setLocation(point);
    myNotificationPopup.setSize(new Dimension(width, height1));

    if (scheduleOneMore) {
      myPopupBoundsUpdatingAlarm.cancelAndRequest();
    }
  }

  private void reloadFeed() {
    AuthManager.getUpsourceConnector(myProject, (UpsourceConnector connector) -> {
      if (connector == null) return;
      UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
      final String projectId = settings == null ? null : settings.getProjectId();
      // Without a project id there is no feed to load and the feed stays as it was.
      if (projectId == null || projectId.isEmpty()) {
        return;
      }
      SimpleTask task = new SimpleTask() {
        private List myFeedItems;

        @Override
        public void run() {
          // Loads at most MAX_FEED_ITEMS_COUNT items, the same cap kept for incremental updates.
          final Pair pair = connector.getClient().loadFeed(projectId, "#my", MAX_FEED_ITEMS_COUNT, new LoggingThrowableConsumer(LOG));
          myFeedItems = pair == null ? null : (List)pair.getFirst();
        }

        @Override
        public void applyResults() {
          if (myFeedItems == null) return;
          feedItemsLoaded(myFeedItems);
        }
      };
      Util.runInBackground(myProject, task);
    }, null, false);
  }

  private void feedItemsLoaded(@NotNull List<FeedItemDescriptor> feedItems) {
    myFeedItems = new ArrayList<FeedItemDescriptor>(feedItems);

    updateDiscussionSubscriptions();
    // On the first load listeners are notified twice in a row.
    if (myFirstFeedLoading) {
      myFirstFeedLoading = false;
      fireViewedItemsChanged();
    }

    fireViewedItemsChanged();
    myNotificationReporter.requestUpdating();
  }

  /**
   * Replaces all discussion subscriptions with one covering the discussions currently in the feed;
   * disposing the old disposable removes the previous listener.
   */
  private void updateDiscussionSubscriptions() {
    Set<String> discussionIds = ContainerUtil.map2Set(myFeedItems, FeedItemDescriptorUtilities::getDiscussionId);

    if (myDiscussionSubscriptionsDisposable != null) {
      Disposer.dispose(myDiscussionSubscriptionsDisposable);
      myDiscussionSubscriptionsDisposable = null;
    }
    UpsourceEventsManager uem = UpsourceEventsManager.getInstance(myProject);
    if (uem != null && !discussionIds.isEmpty()) {
      myDiscussionSubscriptionsDisposable = new Disposable() {
        @Override
        public void dispose() {
        }
      };
      // Registering under this service ensures the subscription is released when the service is
      // disposed.
      Disposer.register(this, myDiscussionSubscriptionsDisposable);
      ArrayList<String> ids = new ArrayList<String>(discussionIds);
      uem.addListener(new DiscussionUpdatedEventDescriptor(ids), new UpsourceEventListener<DiscussionChange>() {
        @Override
        public void onEventTriggered(@Nullable DiscussionChange change) {
          if (change == null) return;
          DiscussionInFeed discussionInFeed = change.getChangedDiscussionIdFeed();
          // Only deleted discussions that are attached to a file trigger a refresh of the viewed
          // state.
          if (discussionInFeed == null || !Boolean.TRUE.equals(discussionInFeed.isDeleted())) return;
          DiscussionInFile discussionInFile = discussionInFeed.getDiscussionInFile();
          if (discussionInFile == null) return;
          fireViewedItemsChanged();
        }

        @Override
        public void onResubscribed() {
        }
      }, myDiscussionSubscriptionsDisposable);
    }
  }

  public void viewNotificationFeedItems(@NotNull Collection<Object> feedItemIds) {
    myNotNotifiedFeedEventIds.removeAll(feedItemIds);
    // Listeners fire only if at least one id was actually unread.
    if (myUnreadNotificationFeedEventIds.removeAll(feedItemIds)) {
      fireViewedItemsChanged();
    }
  }

  public boolean isNotificationFeedItemViewed(@NotNull Object feedItemId) {
    return !myUnreadNotificationFeedEventIds.contains(feedItemId);
  }

  @NotNull
  private static Object getFeedEventId(@NotNull FeedItemDescriptor descriptor) {
    Pair<DiscussionInFeed, DiscussionInFile> discussionPair = FeedItemDescriptorUtilities.getDiscussionPair(descriptor);
    return discussionPair == null ? descriptor.getId() : Pair
      .create(discussionPair.getSecond().getDiscussionId(), discussionPair.getFirst().getFirstUnreadCommentId());
  }
}
