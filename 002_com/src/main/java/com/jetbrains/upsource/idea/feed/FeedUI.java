/*
 * Maintains a scrollable Swing feed of items, keeping the displayed list in step with the list
 * most recently passed to setFeedItems, updateFeedItem or removeFeedItem. Each of those stores the
 * new list and asks myUiUpdater for a rebuild. The rebuild reuses every existing item UI whose
 * item is still equal and creates UIs for new items. It then renders markdown and presets comment
 * bounds, refills the content panel, and restores the selection, collapsed states and scroll
 * position before refreshing the toolbar and loading avatars. The ordered id list and the
 * id-to-data map are cleared and refilled together in doFillComponents. Selection, keyboard
 * navigation, data lookup and the border alarm all read them.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.Gray;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.SideBorder;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.SingleAlarm;
import com.intellij.util.ui.AsyncProcessIcon;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.ReadStatus;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil;
import com.jetbrains.upsource.idea.feed.notifications.IdeNotificationsManager;
import com.jetbrains.upsource.idea.util.PositionSavingScrollPane;
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams;
import com.jetbrains.upsource.idea.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.application.ModalityState.stateForComponent;
import static com.intellij.openapi.util.Pair.create;
import static com.intellij.util.containers.ContainerUtil.indexOf;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.intellij.util.containers.ContainerUtil.map2Set;
import static com.intellij.util.containers.ContainerUtil.mapNotNull;
import static com.jetbrains.upsource.idea.discussions.CommentComponent.getAllAvatarSizes;
import static com.jetbrains.upsource.idea.util.AvatarsCache.loadAvatarsInBackground;
import static com.jetbrains.upsource.idea.util.DisposableUtilities.isDisposed;
import static com.jetbrains.upsource.idea.util.Util.invokeLater;
import static com.jetbrains.upsource.idea.util.UtilKt.setBackgroundSmartly;

public class FeedUI implements Disposable {
  
  /**
   * The progress icon appears only once rendering has lasted at least this long with nothing yet
   * displayed. The alarm in renderAndFillComponents checks at 450 ms so that the threshold has
   * surely passed.
   */
  private final static int SHOW_PROGRESS_AFTER_MILLISECONDS = 400;

  /**
   * Used for the separator of any item that is a discussion or directly follows one.
   * DEFAULT_ITEM_BORDER_COLOR is used for all other separators.
   */
  private final static JBColor DISCUSSION_ITEM_BORDER_COLOR = new JBColor(Gray._204, new Color(0x37393B));
  private static final JBColor DEFAULT_ITEM_BORDER_COLOR = new JBColor(Gray._219, new Color(0x45484A));
  public static final JBColor CONTENT_PANEL_BACKGROUND = new JBColor(Color.decode("#f0f0f0"), Color.decode("#3b3e40"));
  public static final Color SELECTION_BACKGROUND = new JBColor(new Color(0xd4e4ff), new Color(0x304167));
  @SuppressWarnings("UseJBColor")
  public static final Color UNREAD_BACKGROUND = new JBColor(new Color(0xefffef), new Color(0x3d4e3b));
  public static final int AVATAR_RIGHT_MARGIN = 8;

  /**
   * Returns the selection color only when c is the focus owner or lies inside it, so a feed
   * without focus shows no highlight. Null tells the caller to keep its normal background.
   */
  @Nullable
  public static Color getSelectionBackgroundColor(@NotNull JComponent c) {
    Component focusOwner = IdeFocusManager.getGlobalInstance().getFocusOwner();
    boolean hasFocus = SwingUtilities.isDescendingFrom(c, focusOwner);
    return hasFocus ? SELECTION_BACKGROUND : null;
  }

  /**
   * Holds the UI and component for each displayed item id. It is refilled only together with
   * myDisplayedItemIds, so both always describe the same items.
   */
  private final Map<Object, MyDisplayedItemData> myDisplayedItemId2Data = new HashMap<>();
  /**
   * Ids in the same order as the item wrappers in myContentPanel. mySelectedIndex and keyboard
   * navigation index into this list.
   */
  private final List<Object> myDisplayedItemIds = new ArrayList<>(); //order is important
  /**
   * Stays false until the first updateUi, which therefore always rebuilds, even when old and new
   * lists are both empty.
   */
  private boolean myUiInitialized = false;

  private final JPanel myContentPanel;
  private final Project myProject;

  private final JPanel myToolbarPanel;
  private final JPanel mySouthPanel;
  /**
   * Index into myDisplayedItemIds. setSelectedIndex resets an out-of-range value to 0, and on an
   * empty feed getSelectedItemId turns it into null.
   */
  private int mySelectedIndex;
  protected final JPanel myRootPanel;
  private final PositionSavingScrollPane myScrollPane;
  /**
   * The set of item types the toolbar was last built for. The initial null forces the first build.
   */
  private Set<FeedItemType> myOldTypes;
  @NotNull protected List<FeedItem> myFeedItems;
  /**
   * Id to select once it appears after a rebuild. fillComponents prefers it over the current
   * selection, and every selection change clears it.
   */
  private Object myFeedItemIdToSelectOnNextUpdate;

  /**
   * Lays out the root panel with a top strip holding the progress icon and the scroll pane below
   * it. The toolbar panel is only handed out through getToolbar, and the south panel is appended
   * to the content panel on each fill.
   */
  public FeedUI(@NotNull Project project) {
    myContentPanel = new MyContentPanel();
    myToolbarPanel = new JPanel(new BorderLayout());
    mySouthPanel = new JPanel(new BorderLayout());
    myRootPanel = new JPanel(new BorderLayout());
    myOldTypes = null;
    myFeedItems = new ArrayList<>();
    myLastSelectionTime = 0;
    myRenderingStart = 0;
    myUpdatingProgressAlarm = new Alarm();
    myProject = project;
    // The content panel must be focusable to receive the key events that drive Up/Down/Enter
    // navigation.
    myContentPanel.setFocusCycleRoot(true);
    myContentPanel.setFocusable(true);
    mySouthPanel.setOpaque(false);
    mySouthPanel.setBorder(IdeBorderFactory.createEmptyBorder(8, 8, 8, 8));
    mySouthPanel.setVisible(false);
    setBackgroundSmartly(myContentPanel, CONTENT_PANEL_BACKGROUND);
    myScrollPane = new PositionSavingScrollPane(myContentPanel);
    myScrollPane.setBorder(null);
    myScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    myScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // Horizontal scrolling is disabled so items are laid out to the viewport width.
    myScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // Every scroll or resize reschedules the bottom-border check. myBorderUpdatingAlarm is a field
    // initializer, so it already exists when this constructor body runs.
    myScrollPane.getViewport().addChangeListener(e -> myBorderUpdatingAlarm.cancelAndRequest());

    myProgressIcon = new AsyncProcessIcon("Upsource Feed Progress");
    myProgressIcon.setVisible(false);
    // The icon and the progress alarm are disposed together with this FeedUI.
    Disposer.register(this, myProgressIcon);
    Disposer.register(this, myUpdatingProgressAlarm);

    myRootPanel.setOpaque(false);

    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
    setBackgroundSmartly(topPanel, CONTENT_PANEL_BACKGROUND);
    topPanel.add(myProgressIcon);
    myRootPanel.add(topPanel, BorderLayout.NORTH);
    myRootPanel.add(myScrollPane, BorderLayout.CENTER);

    myContentPanel.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Up and Down are always consumed. Enter is consumed only when the selected item reports
        // that it handled the action, so an unhandled Enter keeps propagating.
        if (e.isConsumed()) return;
        if (e.getKeyCode() == KeyEvent.VK_UP) {
          e.consume();
          selectPrev();
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
          e.consume();
          selectNext();
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          FeedItemUI selectedItemUi = getSelectedItemUi();
          if (selectedItemUi != null && selectedItemUi.performAction()) {
            e.consume();
          }
        }
      }
    });

    Disposer.register(this, myBorderUpdatingAlarm);
    // Runs the border check once for the initial, still empty, layout.
    myBorderUpdatingAlarm.cancelAndRequest();

    // Repaints the feed whenever unread items change. The listener is tied to this FeedUI's
    // lifetime.
    IdeNotificationsManager.getInstance(project).addUnreadItemsChangedListener(myContentPanel::repaint, this);
  }

  /**
   * An id that is already displayed is selected and scrolled to at once. Otherwise it is stored
   * and applied by the next fillComponents.
   */
  void setFeedItemIdToSelectOnNextUpdate(@NotNull Object feedItemIdToSelect) {
    int index = myDisplayedItemIds.indexOf(feedItemIdToSelect);
    if (index >= 0) {
      setSelectedIndex(index, true);
    } else {
      myFeedItemIdToSelectOnNextUpdate = feedItemIdToSelect;
    }
  }

  /**
   * Writes the new read and star flags into every loaded discussion item with this id; null values
   * are written as given. Read is compared by identity and star with a null-tolerant equality.
   * Every displayed discussion UI refreshes its background even when nothing changed, but a
   * repaint happens only when a flag actually changed.
   */
  void discussionFlagChanged(@NotNull String discussionId, @Nullable ReadStatus read, @Nullable Boolean star) {
    boolean changed = false;
    for (FeedItem feedItem : myFeedItems) {
      if (feedItem instanceof DiscussionFeedItem) {
        Discussion discussion = ((DiscussionFeedItem)feedItem).getDiscussion();
        if (discussion instanceof LoadedDiscussion && discussion.getDiscussionId().equals(discussionId)) {
          DiscussionInFile discussionInFile = ((LoadedDiscussion)discussion).getDiscussionInFile();
          if (discussionInFile.getRead() != read) {
            discussionInFile.setRead(read);
            changed = true;
          }
          if (!Comparing.equal(discussionInFile.getStar(), star)) {
            discussionInFile.setStar(star);
            changed = true;
          }
        }
      }
    }

    for (MyDisplayedItemData data : myDisplayedItemId2Data.values()) {
      if (data.myUi instanceof DiscussionFeedItemUI) {
        ((DiscussionFeedItemUI)data.myUi).getComponent().updateBackground();
      }
    }

    if (changed) {
      myContentPanel.repaint();
    }
  }

  /**
   * Moves to the previous child inside a composite first. Only when the composite is already on
   * its first child does the selection move to the previous item, which then selects its last
   * child, so moving upward walks children in reverse order.
   */
  private void selectPrev() {
    FeedItemUI ui = getSelectedItemUi();
    if (ui == null) return;

    updateLastSelectionTime();

    if (ui instanceof FeedItemUI.Composite && ((FeedItemUI.Composite)ui).selectPrevChild()) {
      scrollToUi(ui);
      return;
    }

    // At the first item the selection stays where it is.
    if (mySelectedIndex == 0) return;

    ui.setSelected(false);
    mySelectedIndex--;
    // Explicit navigation overrides any selection pending for the next update.
    myFeedItemIdToSelectOnNextUpdate = null;
    ui = getSelectedItemUi();
    if (ui != null) {
      ui.setSelected(true);
      ui.markRead();
      if (ui instanceof FeedItemUI.Composite) {
        FeedItemUI.Composite cui = (FeedItemUI.Composite)ui;
        cui.setSelectedChildIndex(cui.getChildrenCount() - 1);
      }
      scrollToUi(ui);
    }
  }

  /**
   * Time of the last selection change. fillComponents scrolls back to the selection after a
   * rebuild only when this is under one second old.
   */
  private long myLastSelectionTime;
  /**
   * Start time of the current rendering pass. Zero means no pass is in progress, which keeps the
   * progress icon hidden.
   */
  private long myRenderingStart;

  private void updateLastSelectionTime() {
    myLastSelectionTime = System.currentTimeMillis();
  }

  /**
   * Mirrors selectPrev: it steps through a composite's children first, then moves to the next item
   * and selects its first child. It does nothing on the last item or when nothing is selected.
   */
  private void selectNext() {
    FeedItemUI ui = getSelectedItemUi();
    if (ui == null) return;

    updateLastSelectionTime();

    if (ui instanceof FeedItemUI.Composite && ((FeedItemUI.Composite)ui).selectNextChild()) {
      scrollToUi(ui);
      return;
    }

    if (mySelectedIndex == myDisplayedItemIds.size() - 1) return;

    ui.setSelected(false);
    mySelectedIndex++;
    myFeedItemIdToSelectOnNextUpdate = null;
    ui = getSelectedItemUi();
    if (ui != null) {
      ui.setSelected(true);
      ui.markRead();
      if (ui instanceof FeedItemUI.Composite) {
        ((FeedItemUI.Composite)ui).setSelectedChildIndex(0);
      }
      scrollToUi(ui);
    }
  }

  @Nullable
  private Object getSelectedItemId() {
    int index = mySelectedIndex;
    // Returns null for a negative index or one past the end, for example on an empty feed.
    return index >= 0 && index < myDisplayedItemIds.size() ? myDisplayedItemIds.get(index) : null;
  }

  @Nullable
  public FeedItemUI getSelectedItemUi() {
    Object itemId = getSelectedItemId();
    MyDisplayedItemData data = itemId == null ? null : myDisplayedItemId2Data.get(itemId);
    return data == null ? null : data.myUi;
  }

  @NotNull
  private Map<Object, Boolean> buildCollapsedStatesMap() {
    Map<Object, Boolean> map = new HashMap<>();
    for (Object itemId : myDisplayedItemIds) {
      MyDisplayedItemData data = myDisplayedItemId2Data.get(itemId);
      if (data != null) {
        FeedItemUI ui = data.myUi;
        Boolean collapsed = ui instanceof FeedItemUI.Composite ? ((FeedItemUI.Composite)ui).isCollapsed() : null;
        map.put(ui.getItem().getId(), collapsed);
      }
    }
    return map;
  }

  /**
   * A null id selects the first item. An id that is not displayed gives indexOf -1, which
   * setSelectedIndex also turns into 0.
   */
  public void setSelectedItem(@Nullable Object itemId, boolean scrollTo) {
    if (itemId != getSelectedItemId()) {
      setSelectedIndex(itemId != null ? myDisplayedItemIds.indexOf(itemId) : 0, scrollTo);
    }
  }

  /**
   * Deselects every displayed UI, then selects the clamped index. For example, with three items an
   * index of 5 or -1 becomes 0. Any pending next-update selection is dropped.
   */
  private void setSelectedIndex(int index, boolean scrollTo) {
    updateLastSelectionTime();
    for (MyDisplayedItemData data : myDisplayedItemId2Data.values()) {
      data.myUi.setSelected(false);
    }
    mySelectedIndex = index >= 0 && index < myDisplayedItemIds.size() ? index : 0;
    myFeedItemIdToSelectOnNextUpdate = null;
    FeedItemUI selected = getSelectedItemUi();
    if (selected != null) {
      selected.setSelected(true);
      if (scrollTo) {
        scrollToUi(selected);
      }
    }
  }

  private void scrollToUi(@NotNull FeedItemUI ui) {
    if (ui instanceof FeedItemUI.Composite) {
      scrollToSelectedChild((FeedItemUI.Composite)ui);
    } else {
      scrollToMakeComponentVisible(ui.getComponent());
    }
  }

  /**
   * Scrolls the selected child into view. When it is the first child, the top margin equals the
   * child's offset inside the composite, so the composite's header stays visible; for a child at
   * y=40 the margin is 40. When it is the last child, the bottom margin covers the space below it.
   * With a single child only the top-margin branch applies.
   */
  void scrollToSelectedChild(@NotNull FeedItemUI.Composite ui) {
    JComponent component = ui.getComponent();
    int topMargin = 0;
    int bottomMargin = 0;
    JComponent childComponent = ui.getSelectedChildComponent();
    if (childComponent != null) {
      int selectedChildIndex = ui.getSelectedChildIndex();
      if (selectedChildIndex == 0) {
        topMargin = SwingUtilities.convertPoint(childComponent, 0, 0, component).y;
      } else if (selectedChildIndex == ui.getChildrenCount() - 1) {
        bottomMargin = component.getHeight() - SwingUtilities.convertPoint(childComponent, 0, childComponent.getHeight(), component).y;
      }
      component = childComponent;
    }
    scrollToMakeComponentVisible(component, topMargin, bottomMargin);
  }

  @NotNull
  private JComponent createToolbar(@NotNull Collection<FeedItemType> types) {
    DefaultActionGroup group = new DefaultActionGroup();
    fillToolbarActions(group, types);
    // Each item type present in the feed contributes its own actions to one horizontal toolbar.
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true);
    return toolbar.getComponent();
  }

  @Nullable
  protected JComponent createRightToolbar() {
    return null;
  }

  protected void fillToolbarActions(@NotNull DefaultActionGroup group, @NotNull Collection<FeedItemType> types) {
    for (FeedItemType type : types) {
      group.addAll(type.createActions(myContentPanel));
    }
  }

  public void setFeedItems(@NotNull List<FeedItem> items, boolean more) {
    // When more items exist, the MoreFeedItem sentinel is appended after a copy of the list,
    // leaving the caller's list untouched.
    if (!more) {
      setFeedItems(items);
    } else {
      List<FeedItem> list = new ArrayList<>(items.size() + 1);
      list.addAll(items);
      list.add(MoreFeedItem.INSTANCE);
      setFeedItems(list);
    }
  }

  public void setFeedItems(@NotNull List<FeedItem> items) {
    // Only the copy is stored here; the actual rebuild is deferred to myUiUpdater.
    myFeedItems = new ArrayList<>(items);
    myUiUpdater.requestUpdating();
  }

  public int getItemsCount() {
    return myFeedItems.size();
  }

  /**
   * The updater hands updateUi a callback that marks the update as finished. updateUi runs it on
   * the early-exit path and after the view position has been restored.
   */
  protected final SimpleUpdaterWithoutParams myUiUpdater = new SimpleUpdaterWithoutParams(this, null) {
    @Override
    protected void performUpdate(@NotNull Runnable runAfter) {
      updateUi(runAfter);
    }


  };

  /**
   * Skips the rebuild when the displayed items equal the new list, element by element and in
   * order. Otherwise it records the scroll position first, restores it after the refill, and only
   * then scrolls to the selection if fillComponents asked for that.
   */
  private void updateUi(@NotNull Runnable runAfter) {
    if (myUiInitialized) {
      List<FeedItem> oldItems = mapNotNull(myDisplayedItemIds, itemId -> {
        MyDisplayedItemData data = myDisplayedItemId2Data.get(itemId);
        return data == null ? null : data.myUi.getItem();
      });
      if (myFeedItems.equals(oldItems)) {
        runAfter.run();
        return;
      }
    }
    
    myUiInitialized = true;
    Point viewPosition = myScrollPane.getViewport().getViewPosition();
    renderAndFillComponents(selectedItemUiAndScroll -> {
      myScrollPane.restoreViewPosition(viewPosition, () -> {
        FeedItemUI selectedItemUi = selectedItemUiAndScroll.getFirst();
        Boolean scrollToSelected = selectedItemUiAndScroll.getSecond();
        if (scrollToSelected != null && scrollToSelected && selectedItemUi != null) {
          scrollToUi(selectedItemUi);
        }
        runAfter.run();
      });
      updateToolbar();
      loadAvatars();
      myBorderUpdatingAlarm.cancelAndRequest();
    });
  }

  /**
   * Collects the distinct avatar URLs of all items and loads every avatar size in the background
   * with the content panel's modality. When loading finishes, each currently displayed UI gets the
   * images, or an empty map if the result was null.
   */
  private void loadAvatars() {
    Set<String> avatarUrls = new HashSet<>();
    for (FeedItem feedItem : myFeedItems) {
      avatarUrls.addAll(feedItem.getAvatarUrls());
    }
    loadAvatarsInBackground(
      avatarUrls,
      urlAndSize2Image -> {
        List<FeedItemUI> uis = mapNotNull(myDisplayedItemIds, itemId -> {
          MyDisplayedItemData data = myDisplayedItemId2Data.get(itemId);
          return data == null ? null : data.myUi;
        });
        Map<Pair<String, Integer>, BufferedImage> result = urlAndSize2Image != null ? urlAndSize2Image : Collections.emptyMap();
        for (FeedItemUI ui : uis) {
          ui.updateAvatars(result);
        }
      },
      getAllAvatarSizes(),
      stateForComponent(myContentPanel)
    );
  }

  @Nullable
  private MyDisplayedItemData createUiForItem(@NotNull FeedItem item) {
    // After disposal no UI is created, and renderAndFillComponents then leaves this item out.
    if (isDisposed(this)) return null;

    FeedItemUI ui = item.createUI(myProject, this);
    // Each item UI is a child disposable of this FeedUI. Unused ones are also disposed explicitly
    // in fillComponents.
    Disposer.register(this, ui);
    JComponent component = ui.getComponent();
    // Only selectable items react to a mouse press. The press selects the item, scrolls to it and
    // moves keyboard focus to the feed so arrow keys work next.
    if (ui.isSelectable()) {
      component.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          e.consume();
          setSelectedItem(item.getId(), /*scroll*/true);
          requestFocusToFeed();
        }
      });
    }
    return new MyDisplayedItemData(ui, component);
  }

  /**
   * Reuses an old UI when its item equals the new one; otherwise it creates a UI. Only the newly
   * created components go through markdown rendering, while bound presetting covers all
   * components. oldDisplayedItemsMap ends up holding every UI that was not reused, including those
   * whose id is still present but whose item changed.
   */
  private void renderAndFillComponents(@NotNull Consumer<Pair<FeedItemUI, Boolean>> scrollToSelectionConsumer) {
    List<Component> componentsToRender = new ArrayList<>();

    Map<Object, MyDisplayedItemData> oldDisplayedItemsMap = new HashMap<>(myDisplayedItemId2Data);
    List<Pair<FeedItem, MyDisplayedItemData>> feedItems = new ArrayList<>(myFeedItems.size());
    for (FeedItem item : myFeedItems) {
      Object itemId = item.getId();

      MyDisplayedItemData oldData = oldDisplayedItemsMap.get(itemId);
      if (oldData != null && oldData.myUi.getItem().equals(item)) {
        feedItems.add(create(item, oldData));
        oldDisplayedItemsMap.remove(itemId);
      } else {
        MyDisplayedItemData newData = createUiForItem(item);
        if (newData != null) {
          feedItems.add(create(item, newData));
          componentsToRender.add(newData.myComponent);
        }
      }
    }

    // Marks the start of rendering and schedules a progress check at 450 ms. If doFillComponents
    // runs first it resets the start time to 0, so that check keeps the icon hidden.
    myRenderingStart = System.currentTimeMillis();
    myUpdatingProgressAlarm.cancelAllRequests();
    if (!isDisposed(myUpdatingProgressAlarm)) {
      myUpdatingProgressAlarm.addRequest(this::updateProgressIcon, SHOW_PROGRESS_AFTER_MILLISECONDS + 50);
    }

    MarkdownUtil.render(myProject, componentsToRender, () -> {
      List<Component> newComponents = map(feedItems, pair -> pair.getSecond().myComponent);
      CommentComponent.presetBoundsOfCommentLabels(myContentPanel, newComponents, () -> fillComponents(feedItems, oldDisplayedItemsMap, scrollToSelectionConsumer));
    });
  }
  
  /**
   * Captures collapsed states, the selected index and the selected UI before doFillComponents
   * clears the maps. The preferred id is chosen in this order: a pending id, which is always
   * scrolled to; the current non-hyperlink selection, scrolled to only if chosen within the last
   * second; otherwise none.
   */
  private void fillComponents(@NotNull List<Pair<FeedItem, MyDisplayedItemData>> feedItems,
                              @NotNull Map<Object, MyDisplayedItemData> oldDisplayedItemsMap,
                              @NotNull Consumer<Pair<FeedItemUI, Boolean>> scrollToSelectionConsumer) {

    Map<Object, Boolean> collapsedStatesMap = buildCollapsedStatesMap();
      
    int selectedIndex = mySelectedIndex;
    FeedItemUI selectedItemUi = getSelectedItemUi();

    Object preferredItemIdToSelect;
    boolean scrollToSelected;
    
    if (myFeedItemIdToSelectOnNextUpdate != null) {
      preferredItemIdToSelect = myFeedItemIdToSelectOnNextUpdate;
      scrollToSelected = true;
    } else if (selectedItemUi != null && !(selectedItemUi.getItem() instanceof HyperlinkFeedItem)) {
      preferredItemIdToSelect = selectedItemUi.getItem().getId();
      scrollToSelected = (System.currentTimeMillis() - myLastSelectionTime < /*milliseconds*/1000);
    } else {
      preferredItemIdToSelect = null;
      scrollToSelected = false;
    }

    // The selected child is remembered and restored only when the preferred item is found again.
    int selectedChild = selectedItemUi instanceof FeedItemUI.Composite ? ((FeedItemUI.Composite)selectedItemUi).getSelectedChildIndex() : -1;

    int indexToSelect = doFillComponents(feedItems, preferredItemIdToSelect);

    int childToSelect = -1;

    // When the preferred id is gone, the old index is kept if it is still in range, otherwise the
    // last item is used. For example, an old index of 7 with 5 items left becomes 4. A negative
    // old index becomes 0, and on an empty list the -1 is later clamped to 0 by setSelectedIndex.
    if (indexToSelect < 0) {
      if (selectedIndex >= 0) {
        if (selectedIndex < feedItems.size()) {
          indexToSelect = selectedIndex;
        } else if (!feedItems.isEmpty()) {
          indexToSelect = feedItems.size() - 1;
        }
      } else {
        indexToSelect = 0;
      }
    } else {
      childToSelect = selectedChild;
    }

    // Reapplies collapsed flags by id to every displayed composite. A UI that replaced one with
    // the same id copies state from its predecessor before the predecessor is disposed below.
    for (Map.Entry<Object, MyDisplayedItemData> entry : myDisplayedItemId2Data.entrySet()) {
      Object itemId = entry.getKey();
      FeedItemUI ui = entry.getValue().myUi;
      if (ui instanceof FeedItemUI.Composite) {
        Boolean state = collapsedStatesMap.get(itemId);
        if (state != null) {
          ((FeedItemUI.Composite)ui).setCollapsed(state);
        }
      }
      MyDisplayedItemData oldData = oldDisplayedItemsMap.get(itemId);
      if (oldData != null) {
        ui.restoreState(oldData.myUi);
      }
    }
    for (MyDisplayedItemData data : oldDisplayedItemsMap.values()) {
      Disposer.dispose(data.myUi);
    }
    // The south panel is always the last child of the content panel. The border alarm relies on
    // this and treats the second-to-last child as the last item.
    myContentPanel.add(mySouthPanel);
    myContentPanel.revalidate();
    myContentPanel.repaint();
    // No scrolling here; the consumer scrolls after updateUi has restored the old view position.
    setSelectedIndex(indexToSelect, /*scroll*/false);
    selectedItemUi = getSelectedItemUi();
    if (selectedItemUi instanceof FeedItemUI.Composite && childToSelect >= 0) {
      FeedItemUI.Composite cui = (FeedItemUI.Composite)selectedItemUi;
      // Clamps the remembered child to the new child count. For example, child 3 with only 2
      // children left becomes 1.
      cui.setSelectedChildIndex(childToSelect < cui.getChildrenCount() ? childToSelect : cui.getChildrenCount() - 1);
    }
    scrollToSelectionConsumer.consume(Pair.create(selectedItemUi, scrollToSelected));
  }

  /**
   * Resetting the start time and updating the icon hides the progress indicator before the panel
   * is cleared. Each component is wrapped in a non-opaque panel that has a top separator except
   * for the first item. Returns the position of the preferred id, or -1 if it is absent.
   */
  private int doFillComponents(@NotNull List<Pair<FeedItem, MyDisplayedItemData>> feedItems, @Nullable Object preferredItemIdToSelect) {
    myRenderingStart = 0;
    updateProgressIcon();
    myContentPanel.removeAll();
    myDisplayedItemIds.clear();
    myDisplayedItemId2Data.clear();
    int indexToSelect = -1;
    FeedItem prevItem = null;
    for (int i = 0; i < feedItems.size(); i++) {
      Pair<FeedItem, MyDisplayedItemData> pair = feedItems.get(i);
      FeedItem item = pair.getFirst();
      MyDisplayedItemData newData = pair.getSecond();
      Object itemId = item.getId();
      JPanel w = new NonOpaquePanel(newData.myComponent);
      JBColor borderColor = item instanceof DiscussionFeedItem || prevItem instanceof DiscussionFeedItem
                            ? DISCUSSION_ITEM_BORDER_COLOR
                            : DEFAULT_ITEM_BORDER_COLOR;
      w.setBorder(new MySideBorder(borderColor, i > 0 ? SideBorder.TOP : SideBorder.NONE));
      myContentPanel.add(w);
      myDisplayedItemIds.add(itemId);
      myDisplayedItemId2Data.put(itemId, newData);
      if (itemId.equals(preferredItemIdToSelect)) {
        indexToSelect = i;
      }
      prevItem = item;
    }
    return indexToSelect;
  }

  private void updateProgressIcon() {
    // Visible only while nothing is displayed, a render pass is running and at least 400 ms have
    // elapsed.
    myProgressIcon.setVisible(myDisplayedItemIds.isEmpty() && myRenderingStart > 0 && System.currentTimeMillis() - myRenderingStart >= SHOW_PROGRESS_AFTER_MILLISECONDS);
  }

  private void updateToolbar() {
    // Rebuilds the toolbar only when the set of item types differs from the last build.
    Set<FeedItemType> types = map2Set(myFeedItems, FeedItem::getType);
    if (types.equals(myOldTypes)) {
      return;
    }
    myOldTypes = types;

    myToolbarPanel.removeAll();

    myToolbarPanel.add(createToolbar(types), BorderLayout.CENTER);

    JComponent rightToolbar = createRightToolbar();
    if (rightToolbar != null) {
      rightToolbar.setBorder(IdeBorderFactory.createEmptyBorder(2, 2, 2, 10));
      myToolbarPanel.add(rightToolbar, BorderLayout.EAST);
    }

    myToolbarPanel.revalidate();
    myToolbarPanel.repaint();
  }

  public void requestFocusToFeed() {
    myContentPanel.requestFocus();
  }

  /**
   * Shows the south panel only when a component is given. The scroll is queued with invokeLater so
   * that it uses the revalidated layout.
   */
  void setSouthComponent(@Nullable JComponent component) {
    mySouthPanel.removeAll();
    if (component != null) {
      mySouthPanel.add(component, BorderLayout.CENTER);
    }
    mySouthPanel.setVisible(component != null);
    mySouthPanel.revalidate();
    mySouthPanel.repaint();

    invokeLater(() -> scrollToMakeComponentVisible(mySouthPanel));
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /**
   * Answers data requests for the feed: the FeedUI itself and the copy provider. Any other key is
   * delegated to the selected item's component when that component is a DataProvider, and
   * otherwise yields null.
   */
  private class MyContentPanel extends JPanel implements DataProvider {
    private static final long serialVersionUID = -4862024315749653222L;

    MyContentPanel() {
      super(new VerticalFlowLayout(0, 0, 0, true, false));
    }

    @Override
    @Nullable
    public Object getData(@NotNull @NonNls String dataId) {
      if (UpsourceDataKeys.FEED_UI.is(dataId)) {
        return FeedUI.this;
      } else if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) {
        return UpsourceCopyProvider.getInstance();
      } else {
        FeedItemUI ui = getSelectedItemUi();
        JComponent component = ui != null ? ui.getComponent() : null;
        return component instanceof DataProvider ? ((DataProvider)component).getData(dataId) : null;
      }
    }
  }

  void scrollToMakeComponentVisible(@NotNull JComponent component) {
    scrollToMakeComponentVisible(component, 0, 0);
  }

  private void scrollToMakeComponentVisible(@NotNull JComponent component, int topMargin, int bottomMargin) {
    // Scroll positions are computed relative to the content panel inside the scroll pane.
    Util.scrollToMakeComponentVisible(myContentPanel, component, topMargin, bottomMargin);
  }

  /**
   * Hook for subclasses; it does nothing here.
   */
  protected void moreClicked() {
  }

  // Shows the bottom border of the last item only while the content fits into the viewport
  private final SingleAlarm myBorderUpdatingAlarm = new SingleAlarm(new Runnable() {
    @Override
    public void run() {
      // At least one item wrapper plus the south panel must be present.
      if (myContentPanel.getComponentCount() < 2) return;

      // The second-to-last child, because the south panel is always appended last.
      Component lastComponent = myContentPanel.getComponent(myContentPanel.getComponentCount() - 2);
      if (!(lastComponent instanceof JPanel)) return;

      int visibleContentHeight = myScrollPane.getViewport().getViewRect().height;
      int contentHeight = myContentPanel.getHeight();
      JPanel lastPanel = (JPanel)lastComponent;
      Border oldBorder = lastPanel.getBorder();
      if (!(oldBorder instanceof MySideBorder)) {
        return;
      }
      MySideBorder oldSideBorder = (MySideBorder)oldBorder;
      boolean hasBottomBorder = (oldSideBorder.myMask & SideBorder.BOTTOM) != 0;
      // Content more than 2 px taller than the view drops the bottom border, and content that fits
      // adds it back. For a 500 px view and 501 px of content nothing changes, so the border's own
      // height cannot toggle it back and forth. XOR clears the bit because it is known to be set.
      if (contentHeight > visibleContentHeight + 2 && hasBottomBorder) {
        lastPanel.setBorder(new MySideBorder(oldSideBorder.getLineColor(), oldSideBorder.myMask ^ SideBorder.BOTTOM));
      } else if (contentHeight <= visibleContentHeight && !hasBottomBorder) {
        lastPanel.setBorder(new MySideBorder(oldSideBorder.getLineColor(), oldSideBorder.myMask | SideBorder.BOTTOM));
      }
    }
  }, 300);
  private final AsyncProcessIcon myProgressIcon;
  private final Alarm myUpdatingProgressAlarm;

  /**
   * Nothing to do directly; the icon, the alarms and the item UIs are registered with Disposer as
   * children of this object.
   */
  @Override
  public void dispose() {
  }

  @NotNull
  public JComponent getBaseComponent() {
    return myRootPanel;
  }

  @NotNull
  public JPanel getContentPanel() {
    return myContentPanel;
  }

  @NotNull
  public JPanel getToolbar() {
    return myToolbarPanel;
  }

  /**
   * Pairs an item's UI with the component obtained from it once at creation, so reused items keep
   * the same component across rebuilds.
   */
  private static class MyDisplayedItemData {
    @NotNull
    private final FeedItemUI myUi;
    @NotNull
    private final JComponent myComponent;

    MyDisplayedItemData(@NotNull FeedItemUI ui, @NotNull JComponent component) {
      myUi = ui;
      myComponent = component;
    }
  }

  /**
   * Side border that keeps its side mask readable.
   */
  private static class MySideBorder extends SideBorder {
    private static final long serialVersionUID = 3460334116824901856L;

    /**
     * Copy of the mask passed to SideBorder, read by the border alarm to find out whether the
     * bottom side is drawn.
     */
    private final int myMask;

    MySideBorder(Color color, @SideMask int mask) {
      super(color, mask);
      myMask = mask;
    }
  }

  /**
   * Replaces the first item whose id matches and requests a rebuild. An unknown id is ignored.
   */
  public void updateFeedItem(@NotNull FeedItem item) {
    int index = indexOf(myFeedItems, it -> item.getId().equals(it.getId()));
    if (index >= 0) {
      myFeedItems.set(index, item);
      myUiUpdater.requestUpdating();
    }
  }

  /**
   * Removes the first item whose id matches and requests a rebuild. An unknown id changes nothing.
   */
  public void removeFeedItem(@NotNull Object feedItemId) {
    int index = indexOf(myFeedItems, it -> feedItemId.equals(it.getId()));
    if (index >= 0) {
      myFeedItems.remove(index);
      myUiUpdater.requestUpdating();
    }
  }
}
