/*
 * Swing panel that shows one review discussion inside a feed: an optional header with a review or
 * revision link and labels, then one component per comment. Long threads collapse to their first
 * two comments, an expand link and the last comment. The panel keeps itself current by subscribing
 * to server events (loaded discussions) or to the discussion's own change listener (others with a
 * review id). Either path builds a fresh feed item and hands it to the feed UI instead of editing
 * this panel. rebuildUi is where child components are swapped. It delegates comment creation,
 * selection and avatars to an inner DiscussionBaseUI subclass whose lifetime is tied to this panel
 * through Disposer.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.DiscussionChange;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.DiscussionInFeed;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReactionInfo;
import com.jetbrains.upsource.idea.client.ReadStatus;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsManager;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.discussions.details.DiscussionBaseUI;
import com.jetbrains.upsource.idea.discussions.details.EditCommentAction;
import com.jetbrains.upsource.idea.discussions.details.RemoveCommentAction;
import com.jetbrains.upsource.idea.discussions.details.ReplyToCommentAction;
import com.jetbrains.upsource.idea.discussions.markdown.MarkdownUtil;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.events.DiscussionUpdatedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.util.AvatarComponent;
import com.jetbrains.upsource.idea.util.HtmlTextPane;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.util.UtilKt;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InFeedDiscussionComponent extends JPanel implements DataProvider, Disposable {
  private static final Logger LOG = Logger.getInstance(InFeedDiscussionComponent.class);

  /**
   * With the value 2, collapsing takes effect only when the thread has at least 5 comments; see
   * the check in rebuildUi.
   */
  private static final int FIRST_SHOWN_COMMENTS_COUNT_WHEN_COLLAPSED = 2;

  private static final int VERTICAL_GAP_BETWEEN_DISCUSSIONS = 4;

  /**
   * The first color is used under light themes and the second under dark themes; unread
   * discussions use the feed's unread color instead.
   */
  private static final JBColor DEFAULT_BACKGROUND = new JBColor(Color.WHITE, Color.decode("#404345"));

  @NotNull
  private final DiscussionBaseUI myBaseUI;

  @NotNull
  private final Project myProject;

  @NotNull
  private final DiscussionFeedItemUI myUi;

  @NotNull
  private final FeedContext myContext;

  @Nullable
  private final String myFileId;

  @Nullable
  private final String myProjectId;

  @Nullable
  private final String myRevisionId;

  @Nullable
  private final String myInlineRevision;

  /**
   * Starts collapsed; changed only through setCollapsed, which rebuilds the UI only when the value
   * actually changes.
   */
  private boolean myCollapsed = true;
  @NotNull
  private final Discussion myDiscussion;

  /**
   * Last avatar map received by updateAvatars; it is empty until the first call and is reapplied
   * after every rebuild, because rebuilt comment components start without images.
   */
  @NotNull
  private Map<Pair<String, Integer>, BufferedImage> myUrlAndSize2Avatar = Collections.emptyMap();

  InFeedDiscussionComponent(@NotNull Project project, @NotNull final DiscussionInFeedDescriptor descriptor,
                            @NotNull final DiscussionFeedItemUI ui,
                            @NotNull final FeedContext context) {
    super(new VerticalFlowLayout(0, 0, 0, true, false));
    myProject = project;
    myUi = ui;
    myContext = context;
    myDiscussion = descriptor.getDiscussion();
    myFileId = descriptor.getFileId();
    myProjectId = descriptor.getProjectId();
    myRevisionId = descriptor.getRevisionId();
    myInlineRevision = descriptor.getInlineRevisionId();
    // Loaded discussions listen for server-pushed changes by discussion id; other discussions
    // subscribe to their own change listener, and only when they belong to a review.
    if (myDiscussion instanceof LoadedDiscussion) {
      final String discussionId = ((LoadedDiscussion)myDiscussion).getDiscussionId();
      final UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
      if (uem != null) {
        // Passing this panel as the parent disposable ends the subscription when the panel is
        // disposed.
        uem.addListener(new DiscussionUpdatedEventDescriptor(Collections.singletonList(discussionId)),
                        new UpsourceEventListener<DiscussionChange>() {
                          @Override
                          public void onEventTriggered(@Nullable DiscussionChange change) {
                            if (change != null) {
                              // A change may carry a new discussion snapshot, updated reactions
                              // for one comment, or both; each part is handled independently.
                              final DiscussionInFeed discussionInFeed = change.getChangedDiscussionIdFeed();
                              if (discussionInFeed != null) {
                                final DiscussionInFile discussionInFile = discussionInFeed.getDiscussionInFile();
                                if (discussionInFile != null) {
                                  reloadDiscussion(discussionInFile);
                                }
                              }
                              final String commentId = change.getUpdatedReactionsCommentId();
                              if (commentId != null) {
                                updateReactions(commentId, change.getUpdatedReactions());
                              }
                            }
                          }

                          @Override
                          public void onResubscribed() {
                          }
                        }, this);
      }
    }
    else {
      final String reviewId = myDiscussion.getReviewId();
      if (reviewId != null) {
        myDiscussion.addChangesListener(project, () -> {
          // The current feed item is captured before the asynchronous reload so its descriptor
          // fields and actor carry over into the replacement item.
          final DiscussionFeedItem oldItem = myUi.getItem();
          myDiscussion.reload(project, value -> {
            final Discussion discussion = value;
            if (discussion != null) {
              updateDiscussion(discussion, oldItem);
            }
          });
        }, this);
      }
    }
    // Must exist before updateBackground and rebuildUi below, both of which call into it.
    myBaseUI = new MyDiscussionBaseUI(project);
    myBaseUI.addListener(new DiscussionBaseUI.MyListener() {
      @Override
      public void editorShown(@NotNull JComponent editorComponent) {
        // Scrolls the feed so that a reply or edit editor opened inside this discussion becomes
        // visible.
        ui.getFeedUI().scrollToMakeComponentVisible(editorComponent);
      }
    });

    updateBackground();
    rebuildUi();
  }

  void updateBackground() {
    UtilKt.setBackgroundSmartly(this, isRead() ? DEFAULT_BACKGROUND : FeedUI.UNREAD_BACKGROUND);
    myBaseUI.updateBackground();
    repaint();
  }

  /**
   * Gets a connector asynchronously, fetches user infos for the discussion on a pooled thread,
   * then builds the LoadedDiscussion and updates the feed on the UI thread. If no connector is
   * available, the update is dropped.
   */
  private void reloadDiscussion(@NotNull final DiscussionInFile dto) {
    final DiscussionFeedItem oldItem = myUi.getItem();

    AuthManager.getUpsourceConnector(myProject, value -> {
      final UpsourceConnector connector = value;
      if (connector == null) {
        return;
      }
      Util.executeOnPooledThread(() -> {
        final Map<String, FullUserInfo> userInfos = DiscussionsManager.getUserInfosForDiscussions(myProject, connector, Collections.singletonList(dto));
        Util.invokeLater(() -> {
          final Discussion discussion = new LoadedDiscussion(dto, userInfos);
          updateDiscussion(discussion, oldItem);
        });
      });
    }, true);
  }

  /**
   * A discussion with no comments left is removed from the feed. Otherwise a new descriptor is
   * built with the new discussion and the old item's project, file, revision and first-unread ids,
   * and the feed UI replaces the whole item. This panel is therefore not rebuilt in place.
   */
  private void updateDiscussion(@NotNull Discussion newDiscussion, @NotNull DiscussionFeedItem oldItem) {
    if (newDiscussion.getCommentsList().isEmpty()) {
      // Uses the current item's id, which may differ from oldItem if the feed was updated
      // meanwhile.
      myUi.getFeedUI().removeFeedItem(myUi.getItem().getId());
    }
    else {
      final DiscussionInFeedDescriptor oldDescriptor = oldItem.getDescriptor();
      final DiscussionInFeedDescriptor newDescriptor = new DiscussionInFeedDescriptor(newDiscussion,
                                                                                      oldDescriptor.getProjectId(),
                                                                                      oldDescriptor.getFileId(),
                                                                                      oldDescriptor.getRevisionId(),
                                                                                      oldDescriptor.getInlineRevisionId(),
                                                                                      oldDescriptor.getFirstUnreadCommentId());
      final DiscussionFeedItem updatedFeedItem = new DiscussionFeedItem(newDescriptor, myContext, oldItem.getActorInfo());
      myUi.getFeedUI().updateFeedItem(updatedFeedItem);
    }
  }

  void setCollapsed(boolean collapsed) {
    if (myCollapsed != collapsed) {
      myCollapsed = collapsed;
      rebuildUi();
    }
  }

  private void rebuildUi() {
    // The selection index is read before clear so it can be restored once the new components are
    // added.
    final int indexToSelect = myBaseUI.getSelectionIndex();
    final Collection<?> oldComponents = myBaseUI.clear();
    final List<Component> newComponents = new ArrayList<>();

    List<? extends Comment> commentsList = myDiscussion.getCommentsList();
    final JComponent headerComponent = createHeaderComponent();
    if (headerComponent != null) {
      // The bottom padding is 10 when there are no comments, and 4 otherwise so the header sits
      // close to the first comment.
      headerComponent.setBorder(
        IdeBorderFactory.createEmptyBorder(10, 12, commentsList.isEmpty() ? 10 : 4, 10));
      newComponents.add(headerComponent);
    }

    int hiddenCommentsCount = 0;

    if (myCollapsed) {
      // Example: with 7 comments, comments 0, 1 and 6 are kept and hiddenCommentsCount = 7 - 3 =
      // 4. With 4 comments or fewer, every comment is shown.
      if (commentsList.size() >= FIRST_SHOWN_COMMENTS_COUNT_WHEN_COLLAPSED + 3) {
        List<Comment> newCommentList = new ArrayList<>(commentsList.subList(0, FIRST_SHOWN_COMMENTS_COUNT_WHEN_COLLAPSED));
        newCommentList.add(commentsList.get(commentsList.size() - 1));
        hiddenCommentsCount = commentsList.size() - (FIRST_SHOWN_COMMENTS_COUNT_WHEN_COLLAPSED + 1);
        commentsList = newCommentList;
      }
    }

    // Only loaded discussions can report a resolved state; all others render as unresolved.
    boolean resolved = myDiscussion instanceof LoadedDiscussion && ((LoadedDiscussion)myDiscussion).isResolved();
    for (int i = 0; i < commentsList.size(); i++) {
      // The expand link goes right before the final shown comment, so it sits between the kept
      // leading comments and the last one.
      if (i == commentsList.size() - 1 && hiddenCommentsCount > 0) {
        JComponent comp = myBaseUI.addExpandHyperlinkComponent(hiddenCommentsCount);
        comp.setBorder(IdeBorderFactory.createEmptyBorder(4, getLeftIndent(true), 4, 10));
        newComponents.add(comp);
      }
      final Comment comment = commentsList.get(i);
      final JComponent commentComponent = myBaseUI.addCommentComponent(comment, resolved, i == 0);
      commentComponent.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // A press selects this feed item and this comment, focuses the feed and scrolls the item
          // into view.
          e.consume();
          myUi.getFeedUI().requestFocusToFeed();
          myUi.getFeedUI().setSelectedItem(myUi.getItem().getId(), true);
          myBaseUI.setSelectedComment(comment.getCommentId());
          myUi.getFeedUI().scrollToSelectedChild(myUi);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          if (e.isConsumed()) return;

          if (myDiscussion instanceof LoadedDiscussion) {
            final LoadedDiscussion loadedDiscussion = (LoadedDiscussion)myDiscussion;
            // Only UNREAD switches to read on hover; MANUALLY_UNREAD is left alone. The local
            // status is set first, then the server flag is updated, then the background is
            // recomputed.
            if (loadedDiscussion.getDiscussionInFile().getRead() == ReadStatus.UNREAD) {
              e.consume();
              loadedDiscussion.getDiscussionInFile().setRead(ReadStatus.READ);
              DiscussionsUtil.updateDiscussionFlag(myProject, loadedDiscussion.getDiscussionId(), DiscussionFlag.READ_UNREAD, true, false);
              updateBackground();
            }
          }
        }
      });
      installPopup(commentComponent);
      // The top padding is 10 only for the first comment when there is no header. Every comment
      // after the first is indented past the avatar column, and the last comment gets a bottom
      // padding of 10.
      commentComponent.setBorder(IdeBorderFactory
                                   .createEmptyBorder(i == 0 && headerComponent == null ? 10 : 4, getLeftIndent(i > 0),
                                                      i == commentsList.size() - 1 ? 10 : 4, 10));
      newComponents.add(commentComponent);
    }
    // Swaps the children: old components are removed before they are disposed, then selection and
    // avatars are reapplied to the new ones.
    final Runnable finish = () -> {
      removeAll();
      Util.dispose(oldComponents);
      for (Component newComponent : newComponents) {
        add(newComponent);
      }
      if (indexToSelect >= 0) {
        myBaseUI.setSelectedIndex(indexToSelect);
      }
      myBaseUI.updateAvatars(myUrlAndSize2Avatar);
      revalidate();
      repaint();
    };
    // A panel that is not showing gets its label bounds preset and the swap done synchronously. A
    // showing panel first renders markdown, then presets the bounds with finish as the callback,
    // so the swap happens only after rendering.
    if (!isShowing()) {
      CommentComponent.presetBoundsOfCommentLabels(this, newComponents);
      finish.run();
    }
    else {
      MarkdownUtil.render(myProject, newComponents, () -> CommentComponent.presetBoundsOfCommentLabels(this, newComponents, finish));
    }
  }

  private static int getLeftIndent(final boolean shifted) {
    // Example: 12 when not shifted; when shifted, 12 plus the avatar size plus 8.
    return 12 + (shifted ? AvatarComponent.DEFAULT_SIZE + 8 : 0);
  }

  /**
   * Returns null when neither the main header nor the labels added anything. rebuildUi then skips
   * the header and gives the first comment the larger top padding.
   */
  @Nullable
  private JComponent createHeaderComponent() {
    final JPanel headerPanel = new NonOpaquePanel(new VerticalFlowLayout(0, 0, 0, true, false));
    if (myDiscussion instanceof LoadedDiscussion) {
      final JTextPane textPane = createMainHeader();
      if (textPane != null) {
        headerPanel.add(textPane);
      }
    }
    DiscussionsUtil.addLabelsPanel(headerPanel, myDiscussion);

    return headerPanel.getComponentCount() == 0 ? null : headerPanel;
  }

  @Nullable
  private JTextPane createMainHeader() {
    // Without a project id no header is built.
    if (myProjectId == null || myProjectId.isEmpty()) {
      return null;
    }
    // Only reached from createHeaderComponent for LoadedDiscussion instances, so the cast holds.
    final LoadedDiscussion loadedDiscussion = (LoadedDiscussion)myDiscussion;
    final ReviewDescriptor reviewDto = loadedDiscussion.getDiscussionInFile().getReview();
    final String reviewId = reviewDto != null ? reviewDto.getReviewId() : null;
    final String reviewTitle = reviewDto != null ? reviewDto.getTitle() : null;
    // The last two strings are prefixes for the review and revision parts of the header text.
    final String html = FeedUtil.composeDiscussionHtml(myProjectId, reviewId, reviewTitle, myRevisionId, myInlineRevision, myFileId, loadedDiscussion,
                                                       myContext, null, null, "Review ", "Revision ");
    if (html == null) {
      return null;
    }
    final JTextPane textPane = new HtmlTextPane("UPSOURCE_CUSTOM");
    // Forwards presses to the parent component, so clicking header text behaves like clicking the
    // discussion.
    textPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        ((Component)e.getSource()).getParent().dispatchEvent(e);
      }
    });
    textPane.setRequestFocusEnabled(false);
    textPane.setOpaque(false);
    textPane.setEditable(false);
    // The header is closed with a colon that leads into the comments below.
    textPane.setText("<html>" + html + ":</html>");
    textPane.addHyperlinkListener(new FeedHyperlinkListener(myProject));
    return textPane;
  }

  /**
   * Each comment component gets its own popup group, and the actions receive this panel as their
   * context.
   */
  private void installPopup(@NotNull JComponent component) {
    @NotNull final DefaultActionGroup group = new DefaultActionGroup();
    group.add(new ResolveReviewDiscussionAction(this));
    group.add(new ReplyToCommentAction(this));
    group.add(new EditCommentAction(this));
    group.add(new RemoveCommentAction(this));
    group.add(new CollapseFeedItemAction());
    group.add(new ChangeDiscussionReadStatusAction());
    group.add(new ChangeDiscussionStarStatusAction());
    group.add(ActionManager.getInstance().getAction("$Copy"));
    PopupHandler.installPopupHandler(component, group, "unknown", ActionManager.getInstance());
  }

  /**
   * The map is stored so it can be reapplied after future rebuilds, and it is also pushed to the
   * current components right away.
   */
  public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
    myUrlAndSize2Avatar = urlAndSize2Image;
    myBaseUI.updateAvatars(urlAndSize2Image);
  }

  @Override
  @Nullable
  public Object getData(@NotNull String dataId) {
    // Exposes the base UI to actions through the data context, such as the popup actions installed
    // on each comment.
    if (UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.is(dataId)) {
      return myBaseUI;
    }
    return null;
  }

  @NotNull
  DiscussionBaseUI getBaseUI() {
    return myBaseUI;
  }

  boolean isCollapsed() {
    return myCollapsed;
  }

  @Override
  public void dispose() {
  }

  /**
   * Both UNREAD and MANUALLY_UNREAD count as unread for background purposes.
   */
  private boolean isRead() {
    if (myDiscussion instanceof LoadedDiscussion) {
      final ReadStatus read = ((LoadedDiscussion)myDiscussion).getDiscussionInFile().getRead();
      return read != ReadStatus.UNREAD && read != ReadStatus.MANUALLY_UNREAD;
    }
    // discussions that are not loaded count as read
    return true;
  }

  /**
   * Null reactions are cleared right away, without a connector. Otherwise user infos for the
   * reacting users are fetched on a pooled thread, converted to reactions, and applied on the UI
   * thread.
   */
  private void updateReactions(@NotNull final String commentId, @Nullable Collection<ReactionInfo> reactionInfos) {
    if (reactionInfos == null) {
      myBaseUI.updateReactions(commentId, null);
      return;
    }
    AuthManager.getUpsourceConnector(myProject, value -> {
      final UpsourceConnector connector = value;
      if (connector == null) {
        return;
      }
      Util.executeOnPooledThread(() -> {
        final Map<String, FullUserInfo> userInfos = connector.getUserInfos(Reaction.getUserIds(reactionInfos),
                                                                           new NotifyingThrowableConsumer(myProject, LOG));
        final Collection<Reaction> reactions = Reaction.convertReactions(reactionInfos, userInfos);
        Util.invokeLater(() -> myBaseUI.updateReactions(commentId, reactions));
      });
    }, true);
  }

  /**
   * Links the shared discussion UI to this panel: expand uncollapses the panel, the host component
   * is the panel itself, and child backgrounds follow selection or read state.
   */
  private class MyDiscussionBaseUI extends DiscussionBaseUI {
    MyDiscussionBaseUI(Project project) {
      super(project);
      // Registered as a child disposable, so disposing the panel also disposes this base UI.
      Disposer.register(InFeedDiscussionComponent.this, this);
    }

    @Override
    public void expand() {
      setCollapsed(false);
    }

    @Override
    @Nullable
    public Discussion getDiscussion() {
      return myDiscussion;
    }

    @Override
    @NotNull
    public JComponent getComponent() {
      return InFeedDiscussionComponent.this;
    }

    @Override
    @NotNull
    protected Color getChildComponentBackground(boolean selected) {
      if (selected) {
        // If the feed supplies no selection color, the read or unread color below is used.
        Color color = FeedUI.getSelectionBackgroundColor(InFeedDiscussionComponent.this);
        if (color != null) {
          return color;
        }
      }
      return isRead() ? DEFAULT_BACKGROUND : FeedUI.UNREAD_BACKGROUND;
    }
  }
}
