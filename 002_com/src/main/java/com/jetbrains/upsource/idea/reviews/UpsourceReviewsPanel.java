/*
 * Shows a project's Upsource reviews as a searchable Swing list, with a query field and progress
 * icon in a toolbar above it. A reload request carries the show-loading flag, the limit and the
 * query into a SimpleUpdater that merges pending requests. The load asks the subclass for a
 * connector, fetches reviews and their participants on a pooled thread, and hands the result back
 * on the UI thread to setElements. setElements refreshes the model, restores the selection and
 * starts a background avatar load, which swaps in a new image map and repaints. The first load
 * runs when the panel is first added to a component hierarchy; the show-more row raises the limit
 * by one step and reloads.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LoadingDecorator;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SideBorder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.CenteredIcon;
import com.intellij.util.ui.JBSwingUtilities;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.FullReviewInfo;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.QueryAssistSearchContext;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceRequestException;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.queryAssist.SearchTextFieldAction;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.util.AvatarsCache;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.SimpleUpdater;
import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams;
import com.jetbrains.upsource.idea.util.SmartProgressIcon;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;

import icons.UpsourceIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the connector through getUpsourceConnector; everything else, including loading
 * and rendering, lives here.
 */
public abstract class UpsourceReviewsPanel extends JPanel implements Disposable {
  private static final Logger LOG = Logger.getInstance(UpsourceReviewsPanel.class);

  /**
   * Page size for server requests: the limit starts at 100 and each show-more adds 100, so after
   * two clicks 300 reviews are requested.
   */
  private static final int LIMIT_STEP = 100;
  private static final int DEFAULT_LIMIT = LIMIT_STEP;

  /**
   * Project-level property key holding the last query the user applied; the search field
   * constructor reads it and the search action writes it when the query changes.
   */
  private static final String QUERY_PROPERTY = "UPSOURCE_REVIEWS_QUERY";

  private final SearchTextFieldAction mySearchQueryTextFieldAction;

  @NotNull
  protected final Project myProject;

  @NotNull
  final JBList myList;

  @NotNull
  final ReviewListModel myListModel;

  /**
   * The icon is visible only while myUpdatingProgress is true, so every change to that flag is
   * followed by update().
   */
  private final SmartProgressIcon myProgressIcon = new SmartProgressIcon("Upsource Reviews Panel Progress") {
    private static final long serialVersionUID = 3045884309332437885L;

    @Override
    protected boolean getShouldShow() {
      return myUpdatingProgress;
    }
  };

  private final LoadingDecorator myLoadingDecorator;
  private final MyReviewsUpdater myReviewsUpdater = new MyReviewsUpdater();

  private final AnAction myShowMoreAction;

  /**
   * Current maximum number of reviews to request; requestReloadingReviews resets it to
   * DEFAULT_LIMIT when asked to drop the limit, and the show-more action raises it.
   */
  private int myLimit = DEFAULT_LIMIT;
  /**
   * Makes addNotify start the initial load only the first time the panel is attached.
   */
  private boolean myShownOnce = false;
  /**
   * True from the moment a reload is requested until the updater reports it has finished.
   */
  private boolean myUpdatingProgress = false;
  /**
   * Query text of the latest reload request; the search action compares against it so unchanged
   * text does not trigger another reload.
   */
  private String myLastQuery = "";
  private final SimpleUpdaterWithoutParams myAvatarsUpdater = new MyAvatarsUpdater();
  /**
   * Reviewer avatar images keyed by (URL, size); it starts empty, so the renderer draws default
   * avatars until the first avatar load finishes and replaces the whole map.
   */
  private Map<Pair<String, Integer>, BufferedImage> myAvatarUrlAndSize2Image = Collections.emptyMap();

  UpsourceReviewsPanel(@NotNull final Project project,
                       @NotNull ReviewListModel listModel) {
    super(new BorderLayout());

    myProject = project;
    myListModel = listModel;
    mySearchQueryTextFieldAction = new MySearchTextFieldAction(project);

    // Both are disposed together with the panel.
    Disposer.register(this, mySearchQueryTextFieldAction);
    Disposer.register(this, myProgressIcon);

    // The default JList maps a point below the last row to the nearest row; this override returns
    // -1 unless the point lies inside that row's bounds, so clicks and hovers on empty space below
    // the items hit nothing.
    myList = new JBList(listModel) {
      private static final long serialVersionUID = -965424108687430665L;

      @Override
      public int locationToIndex(Point location) {
        final int index = super.locationToIndex(location);
        return index >= 0 && getCellBounds(index, index).contains(location) ? index : -1;
      }
    };
    myList.setCellRenderer(new MyListRenderer());
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A right click selects the row under the cursor before any popup, so actions that read the
    // selection act on the clicked review; clicks on empty space leave the selection alone because
    // locationToIndex returns -1 there.
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(@NotNull MouseEvent e) {
        if (JBSwingUtilities.isRightMouseButton(e)) {
          final int index = myList.locationToIndex(e.getPoint());
          if (index != -1) {
            myList.setSelectedIndex(index);
          }
        }
      }
    });

    myList.addMouseMotionListener(new MouseAdapter() {
      // Last tooltip set on the list; the tooltip is only replaced when the computed text differs,
      // and the show-more row or empty space yields null, which clears it.
      private String myOldText;

      @Override
      public void mouseMoved(@NotNull MouseEvent e) {
        String newText = null;
        final int index = myList.locationToIndex(e.getPoint());
        if (index >= 0) {
          final Object element = myListModel.getElementAt(index);
          if (element instanceof ReviewAndParticipants) {
            newText = buildListItemTooltip(((ReviewAndParticipants)element).getParticipants());
          }
        }
        if (!Comparing.equal(myOldText, newText)) {
          myList.setToolTipText(newText);
          myOldText = newText;
        }
      }
    });
    // Lets the user type to jump to a matching row.
    new ListSpeedSearch(myList);

    myShowMoreAction = new MyShowMoreAction();

    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myList, ScrollPaneFactory.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                                      ScrollPaneFactory.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.putClientProperty(UIUtil.KEEP_BORDER_SIDES, SideBorder.TOP);
    // Puts the loading overlay over the scrolled list; the panel is passed as its parent
    // disposable.
    myLoadingDecorator = new LoadingDecorator(scrollPane, this, 150);

    add(createToolBar(), BorderLayout.NORTH);
    add(myLoadingDecorator.getComponent(), BorderLayout.CENTER);
  }

  @NotNull
  private static String buildListItemTooltip(@NotNull Map<ReviewParticipantRole, List<FullUserInfo>> participantsMap) {
    final StringBuilder stringBuilder = new StringBuilder();
    for (ReviewParticipantRole role : ReviewParticipantRole.values()) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append('\n');
      }
      final List<FullUserInfo> participants = participantsMap.get(role);
      if (participants != null && !participants.isEmpty()) {
        stringBuilder.append(StringUtil.capitalize(role.toString())).append("s: ");
        final Iterator<FullUserInfo> iterator = participants.iterator();
        while (iterator.hasNext()) {
          final FullUserInfo participant = iterator.next();
          stringBuilder.append(getPresentableUserName(participant));
          if (iterator.hasNext()) {
            stringBuilder.append(", ");
          }
        }
      }
    }
    final String s = stringBuilder.length() == 0 ? "No participants" : stringBuilder.toString();
    return s;
  }

  @Override
  public void addNotify() {
    super.addNotify();

    if (!myShownOnce) {
      myShownOnce = true;
      requestReloadingReviews(true, true);
    }
  }

  @NotNull
  AnAction getShowMoreAction() {
    return myShowMoreAction;
  }

  @NotNull
  JBList getListComponent() {
    return myList;
  }

  void setSearchQuery(@NotNull String query) {
    mySearchQueryTextFieldAction.setText(query);
  }

  @NotNull
  protected JComponent createToolBar() {
    final DefaultActionGroup actionGroup = new DefaultActionGroup();
    actionGroup.add(mySearchQueryTextFieldAction);

    final ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", actionGroup, true);
    toolbar.setTargetComponent(this);

    final JPanel result = new JPanel(new BorderLayout());
    final JComponent component = toolbar.getComponent();
    component.setBorder(JBUI.Borders.empty(2, 0));
    result.add(component, BorderLayout.WEST);
    result.add(myProgressIcon, BorderLayout.EAST);
    return result;
  }

  /**
   * Records the field's current text as the last query, turns the progress icon on and queues the
   * request; show-more passes dropLimit false so the raised limit is kept, while query changes
   * reset it to 100.
   */
  void requestReloadingReviews(boolean showLoading, boolean dropLimit) {
    if (dropLimit) {
      myLimit = DEFAULT_LIMIT;
    }
    final String query = mySearchQueryTextFieldAction.getText();
    myLastQuery = query;

    if (!myUpdatingProgress) {
      myUpdatingProgress = true;
      myProgressIcon.update();
    }

    myReviewsUpdater.requestUpdating(new MyReviewsUpdaterParams(showLoading, myLimit, query));
  }

  /**
   * Replaces the model contents and tries to keep the selection. It first looks for the previously
   * selected review's id in the new list; if it is absent, the old index is kept, clamped to the
   * last element. For example, if index 5 was selected and the new list has three items without
   * that review, index 2 is selected. An empty list or no previous selection selects nothing.
   * Avatars are then reloaded because the reviewers may have changed.
   */
  protected void setElements(@NotNull List<ReviewAndParticipants> elements, boolean canShowMore) {
    final Review selectedReviewBefore = getSelectedReview();
    final int selectedIndexBefore = myList.getSelectedIndex();
    myListModel.setElements(elements, canShowMore);
    int indexToSelect = -1;

    if (selectedReviewBefore != null && !elements.isEmpty()) {
      int i = 0;
      for (ReviewAndParticipants reviewAndParticipants : elements) {
        if (reviewAndParticipants.getReview().getId().equals(selectedReviewBefore.getId())) {
          break;
        }
        i++;
      }
      indexToSelect = i >= 0 && i < elements.size() ? i : -1;
    }

    if (indexToSelect < 0) {
      indexToSelect = selectedIndexBefore < elements.size() ? selectedIndexBefore : elements.size() - 1;
    }

    if (indexToSelect >= 0) {
      myList.setSelectedIndex(indexToSelect);
    }

    myAvatarsUpdater.requestUpdating();
  }

  /**
   * Reports null when the project has no Upsource project id or the subclass yields no connector;
   * performUpdate turns null into an empty list, so the panel is cleared rather than left stale.
   */
  private void doLoadReviews(@NotNull final Consumer<Pair<List<ReviewAndParticipants>, Boolean>> consumer,
                             final boolean showLoading,
                             final int limit,
                             @NotNull final String query) {
    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
    final String projectId = settings != null ? settings.getProjectId() : null;
    if (projectId == null || projectId.length() == 0) {
      consumer.consume(null);
    }
    else {
      getUpsourceConnector(connector -> {
        if (connector == null) {
          consumer.consume(null);
          return;
        }
        doLoadReviewsUnderProgress(connector, projectId, consumer, showLoading, limit, query);
      });
    }
  }

  protected abstract void getUpsourceConnector(@NotNull Consumer<UpsourceConnector> connectorConsumer);

  /**
   * Starts the loading overlay on the calling thread, then fetches on a pooled thread. The finally
   * block makes sure the callback is posted to the UI thread even if the fetch throws, in which
   * case the pair stays null. That way the overlay is stopped and the updater's runAfter still
   * runs. The modality state of the panel lets the callback run while a dialog involving it is
   * open.
   */
  private void doLoadReviewsUnderProgress(@NotNull UpsourceConnector client,
                                          @NotNull String projectId,
                                          @NotNull Consumer<Pair<List<ReviewAndParticipants>, Boolean>> consumer,
                                          boolean showLoading,
                                          int limit,
                                          @NotNull String query) {
    if (showLoading) {
      myLoadingDecorator.startLoading(false);
    }
    Util.executeOnPooledThread(() -> {
      Pair<List<ReviewAndParticipants>, Boolean> pair = null;
      try {
        pair = doLoadReviews(client, projectId, limit, query);
      }
      finally {
        final Pair<List<ReviewAndParticipants>, Boolean> finalPair = pair;
        Util.invokeLater(() -> {
          if (showLoading) {
            myLoadingDecorator.stopLoading();
          }
          consumer.consume(finalPair);
        }, ModalityState.stateForComponent(this));
      }
    });
  }

  /**
   * Runs on the pooled thread. Server reviews are wrapped as LoadedReview, and for the drafts
   * query the locally held uncommitted reviews are added. Participant info is then loaded for each
   * review. hasMore comes only from the server result and stays false when there is none.
   */
  @NotNull
  private Pair<List<ReviewAndParticipants>, Boolean> doLoadReviews(@NotNull UpsourceConnector client,
                                                                   @NotNull String projectId,
                                                                   int limit,
                                                                   @NotNull String query) {
    boolean hasMore = false;
    List<ReviewAndParticipants> reviews = new ArrayList<>();
    List<Review> rr = new ArrayList<>();
    Pair<List<FullReviewInfo>, Boolean> pir = doLoadReviewsFromUpsource(client, projectId, limit);
    if (pir != null) {
      rr.addAll(ContainerUtil.map(pir.getFirst(), LoadedReview::create));
      hasMore = pir.getSecond();
    }
    if (query.equals(ReviewPredefinedFilter.DRAFTS.getQuery())) {
      UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(myProject);
      if (urm != null) {
        rr.addAll(urm.getReviews());
      }
    }
    for (Review r : rr) {
      Map<ReviewParticipantRole, List<FullUserInfo>> participantsMap = r.loadParticipantInfos(myProject, client);
      reviews.add(new ReviewAndParticipants(r, participantsMap));
    }
    return Pair.create(reviews, hasMore);
  }

  /**
   * Reads the search field's current text. For the drafts query no server request is made and null
   * is returned. Error code 100 from the server is only logged at debug level, and other errors go
   * to the notifying consumer. A null server result gives null, and a null review list becomes
   * empty.
   */
  @Nullable
  private Pair<List<FullReviewInfo>, Boolean> doLoadReviewsFromUpsource(@NotNull final UpsourceConnector connector,
                                                                        @NotNull String projectId, int limit) {
    final String query = mySearchQueryTextFieldAction.getText();
    if (ReviewPredefinedFilter.DRAFTS.getQuery().equals(query)) {
      return null;
    }
    final NotifyingThrowableConsumer errorConsumer = new NotifyingThrowableConsumer(myProject, LOG) {
      @Override
      public void consume(@NotNull Throwable t) {
        if (t instanceof UpsourceRequestException && ((UpsourceRequestException)t).getErrorCode() == 100) {
          LOG.debug(t);
          return;
        }
        super.consume(t);
      }
    };
    Pair<List<ReviewDescriptor>, Boolean> reviewsAndHasMore =
      connector.getClient().getReviewsClient().loadReviews(projectId, query, limit, errorConsumer);
    if (reviewsAndHasMore == null) {
      return null;
    }
    final List<ReviewDescriptor> reviewDescriptors = ContainerUtil.notNullize(reviewsAndHasMore.getFirst());
    return Pair.create(ContainerUtil.map(reviewDescriptors, ReviewDescriptor::getFullInfo), reviewsAndHasMore.getSecond());
  }

  /**
   * Returns null when nothing is selected or the show-more row is selected.
   */
  @Nullable
  Review getSelectedReview() {
    final Object selectedValue = myList.getSelectedValue();
    return selectedValue instanceof ReviewAndParticipants ? ((ReviewAndParticipants)selectedValue).getReview() : null;
  }

  @Override
  public void dispose() {
  }

  /**
   * Runs reloads through SimpleUpdater, with the panel as both its parent component and its
   * disposable.
   */
  private class MyReviewsUpdater extends SimpleUpdater<MyReviewsUpdaterParams> {
    MyReviewsUpdater() {
      super(UpsourceReviewsPanel.this, UpsourceReviewsPanel.this);
    }

    @Override
    protected void performUpdate(@NotNull MyReviewsUpdaterParams params, @NotNull final Runnable runAfter) {
      // A null pair, meaning no project id, no connector or a failed load, becomes an empty list
      // with no show-more row; runAfter tells the updater this round is complete.
      doLoadReviews(pair -> {
        final List<ReviewAndParticipants> elements = pair != null ? pair.getFirst() : Collections.emptyList();
        setElements(elements, pair != null && pair.getSecond());
        runAfter.run();
      }, params.myShowLoading, params.myLimit, params.myQuery);
    }

    @Override
    protected void updatingFinished() {
      myUpdatingProgress = false;
      myProgressIcon.update();
    }

    @NotNull
    @Override
    protected MyReviewsUpdaterParams mergeParams(@NotNull MyReviewsUpdaterParams oldParams, @NotNull MyReviewsUpdaterParams newParams) {
      return new MyReviewsUpdaterParams(oldParams.myShowLoading || newParams.myShowLoading, newParams.myLimit, newParams.myQuery);
    }
  }

  private static class MyReviewsUpdaterParams {
    final String myQuery;
    final boolean myShowLoading;
    final int myLimit;

    MyReviewsUpdaterParams(boolean showLoading, int limit, String query) {
      myQuery = query;
      myShowLoading = showLoading;
      myLimit = limit;
    }
  }

  /**
   * One set of components is reused for every cell, so each call must reset every property it
   * touches; for example, the branch label is hidden first and shown again only for a loaded
   * review with a non-empty branch.
   */
  private class MyListRenderer implements ListCellRenderer {
    private final JPanel myReviewElementPanel = new MyItemComponent();
    private final JBLabel myBranchLabel = new JBLabel(UpsourceIcons.BRANCH);

    private final JBLabel myTitleLabel = new JBLabel();
    private final JBLabel myAuthorsLabel = new JBLabel();
    private final JPanel myParticipantsPanel = new NonOpaquePanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

    private final JPanel myShowMorePanel = new MyItemComponent();
    private final JBLabel myShowMoreLabel = new JBLabel(UpsourceBundle.message("show.more.action.text"));

    private MyListRenderer() {
      // Font size is the list font minus 4, but at least 10 (both scaled); a 13pt list font gives
      // max(9, 10) = 10 unscaled.
      final float fontSizeBetweenMiniAndSmall = Math.max(UIUtil.getListFont().getSize() - JBUI.scale(4f), JBUI.scale(10f));
      myAuthorsLabel.setFont(UIUtil.getListFont().deriveFont(fontSizeBetweenMiniAndSmall));
      myAuthorsLabel.setBorder(JBUI.Borders.emptyTop(3));


      myShowMorePanel.setOpaque(true);
      myShowMorePanel.add(myShowMoreLabel, BorderLayout.CENTER);

      myBranchLabel.setIcon(new CenteredIcon(UpsourceIcons.BRANCH, 10, 16, false));
      myBranchLabel.setBorder(JBUI.Borders.emptyRight(10));

      final JPanel mainPanel = new NonOpaquePanel(new VerticalFlowLayout(0, 0, 0, true, false));
      final JPanel row1 = new NonOpaquePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      row1.add(myBranchLabel);
      row1.add(myTitleLabel);
      mainPanel.add(row1);
      mainPanel.add(myAuthorsLabel);

      myReviewElementPanel.add(mainPanel, BorderLayout.CENTER);
      myReviewElementPanel.add(myParticipantsPanel, BorderLayout.EAST);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Reviewer avatars are hidden when the list is 300 pixels wide or less, leaving room for the
      // title.
      myParticipantsPanel.setVisible(list.getWidth() > 300);
      // Unselected rows alternate: even indices use the decorated row color, odd ones the plain
      // list background.
      final Color background = isSelected ? UIUtil.getListSelectionBackground() :
                               (index % 2 == 0 ? UIUtil.getDecoratedRowColor() : UIUtil.getListBackground());
      Color foreground = UIUtil.getListForeground(isSelected);
      final JComponent result;
      if (value instanceof ReviewAndParticipants) {
        result = myReviewElementPanel;
        ReviewAndParticipants rap = (ReviewAndParticipants)value;
        final Review review = rap.getReview();
        final Map<ReviewParticipantRole, List<FullUserInfo>> participants = rap.getParticipants();
        // Closed reviews are drawn with the disabled color unless selected, where selection
        // contrast takes priority.
        if (!isSelected && review.isClosed()) {
          foreground = UIUtil.getLabelDisabledForeground();
        }
        myBranchLabel.setVisible(false);
        final String title = StringUtil.notNullize(review.getTitle());
        if (review instanceof LoadedReview) {
          final String branch = review.getBranch();
          if (branch != null && !branch.isEmpty()) {
            myBranchLabel.setText(branch);
            myBranchLabel.setVisible(true);
          }
        }
        // The title is cut to at most 200 characters and prefixed with the review id and two
        // spaces.
        myTitleLabel.setText(review.getId() + "  " + (title.length() <= 200 ? title : title.substring(0, 200)));

        // The authors line is hidden when there are no authors, so the row shrinks to the title
        // line.
        final String authorsStr = buildParticipantsString(participants.get(ReviewParticipantRole.AUTHOR));
        if (authorsStr.isEmpty()) {
          myAuthorsLabel.setVisible(false);
        }
        else {
          myAuthorsLabel.setText("Authors: " + authorsStr);
          myAuthorsLabel.setVisible(true);
        }

        updateReviewersPanel(review, participants.get(ReviewParticipantRole.REVIEWER), background);
      }
      else {
        result = myShowMorePanel;
        myShowMoreLabel.setForeground(foreground);
      }

      myTitleLabel.setForeground(foreground);
      myAuthorsLabel.setForeground(foreground);
      myBranchLabel.setForeground(foreground);
      UtilKt.setBackgroundSmartly(result, background);
      return result;
    }

    /**
     * Rebuilds the avatar row on each render from the current image map; a reviewer without a URL,
     * or whose image has not loaded yet, gets the default avatar.
     */
    private void updateReviewersPanel(@NotNull Review review, @Nullable List<FullUserInfo> reviewers, @NotNull Color background) {
      myParticipantsPanel.removeAll();
      if (reviewers != null) {
        for (FullUserInfo reviewer : reviewers) {
          final String avatarUrl = reviewer.getAvatarUrl();
          BufferedImage image = avatarUrl == null
                                ? null
                                : myAvatarUrlAndSize2Image.get(Pair.create(avatarUrl, ReviewAvatarComponent.AVATAR_SIZE));
          if (image == null) {
            image = AvatarsCache.getInstance().getDefaultAvatar(ReviewAvatarComponent.AVATAR_SIZE, ReviewAvatarComponent.AVATAR_SIZE);
          }
          final ReviewAvatarComponent component =
            new ReviewAvatarComponent(review, reviewer.getName(), reviewer.getUserId(), ReviewParticipantRole.REVIEWER, image, null);
          UtilKt.setBackgroundSmartly(component, background);
          myParticipantsPanel.add(component);
        }
      }
    }

    @NotNull
    private String buildParticipantsString(@Nullable List<FullUserInfo> participants) {
      if (participants == null || participants.isEmpty()) {
        return "";
      }
      final List<String> names = ContainerUtil.sorted(ContainerUtil.map(participants, UpsourceReviewsPanel::getPresentableUserName));
      final String s = StringUtil.join(names, ", ");
      return s;
    }
  }

  /**
   * Fetches the next page of reviews when the show-more row is activated.
   */
  private class MyShowMoreAction extends DumbAwareAction {
    MyShowMoreAction() {
      super(UpsourceBundle.message("show.more.action.text"), UpsourceBundle.message("show.more.reviews.action.description"), null);

      // Double-click and Enter on the list trigger the action; update() enables it only when the
      // show-more row is selected, so the same gestures on a review row do nothing here.
      registerCustomShortcutSet(new CustomShortcutSet(CommonShortcuts.DOUBLE_CLICK_1.getShortcuts()[0],
                                                      new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null)),
                                myList);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Raises the limit, e.g. from 100 to 200, and reloads without resetting it.
      myLimit += LIMIT_STEP;
      requestReloadingReviews(true, false);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setEnabledAndVisible(ReviewListModel.SHOW_MORE_ELEMENT.equals(myList.getSelectedValue()));
    }
  }

  /**
   * Row container with a 4-pixel border on every side, used for both review rows and the show-more
   * row.
   */
  private static class MyItemComponent extends JPanel {
    MyItemComponent() {
      super(new BorderLayout());

      setBorder(JBUI.Borders.empty(4));
    }
  }

  /**
   * Predefined filters are passed as (presentable text, query) pairs, and the field starts with
   * the stored query, or empty text if none was saved.
   */
  private class MySearchTextFieldAction extends SearchTextFieldAction implements DumbAware {
    MySearchTextFieldAction(@NotNull Project project) {
      super(project,
            () -> getMySearchQueryTextFieldPreferredWidth(),
            UpsourceBundle.message("search.reviews.field.empty.text"),
            ContainerUtil.map(ReviewPredefinedFilter.values(), f -> new kotlin.Pair<>(f.getPresentableText(), f.getQuery())),
            QueryAssistSearchContext.REVIEWS);
      setText(StringUtil.notNullize(PropertiesComponent.getInstance(project).getValue(QUERY_PROPERTY)));
    }

    @Override
    public void actionPerformed() {
      super.actionPerformed();
      final String text = getText();
      if (!Comparing.equal(text, myLastQuery)) {
        PropertiesComponent.getInstance(getProject()).setValue(QUERY_PROPERTY, text);
        requestReloadingReviews(true, true);
      }
    }
  }

  /**
   * Leaves room for the progress icon plus 20 pixels; a 400-pixel panel with a 16-pixel icon gives
   * 364.
   */
  private int getMySearchQueryTextFieldPreferredWidth() {
    return getWidth() - (myProgressIcon.getPreferredSize().width + 20);
  }

  /**
   * Users with an empty name are shown with the capitalized "unknown" message text.
   */
  @NotNull
  private static String getPresentableUserName(@NotNull FullUserInfo r) {
    final String name = r.getName();
    return !name.isEmpty() ? name : StringUtil.capitalize(UpsourceBundle.message("unknown"));
  }

  /**
   * Collects the distinct, non-empty avatar URLs of all reviewers in the model, loads them at the
   * avatar size in the background, then replaces the image map and repaints the list so the
   * renderer draws them; runAfter completes the round.
   */
  private class MyAvatarsUpdater extends SimpleUpdaterWithoutParams {
    MyAvatarsUpdater() {
      super(UpsourceReviewsPanel.this, UpsourceReviewsPanel.this);
    }

    @Override
    protected void performUpdate(@NotNull final Runnable runAfter) {
      final Set<String> avatarUrls = new HashSet<>();
      for (ReviewAndParticipants reviewAndParticipants : myListModel.getElements()) {
        final List<FullUserInfo> reviewers = reviewAndParticipants.getParticipants().get(ReviewParticipantRole.REVIEWER);
        if (reviewers != null) {
          for (FullUserInfo r : reviewers) {
            final String avatarUrl = r.getAvatarUrl();
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
              avatarUrls.add(avatarUrl);
            }
          }
        }
      }

      AvatarsCache.loadAvatarsInBackground(avatarUrls, urlAndSize2Image -> {
        myAvatarUrlAndSize2Image = urlAndSize2Image;
        myList.repaint();
        runAfter.run();
      }, ReviewAvatarComponent.AVATAR_SIZE, ModalityState.stateForComponent(UpsourceReviewsPanel.this));
    }
  }
}
