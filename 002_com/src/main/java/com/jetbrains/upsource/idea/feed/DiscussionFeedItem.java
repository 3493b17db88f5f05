/*
 * Represents one code-review discussion in the feed, wrapping a descriptor (the discussion, its
 * first unread comment id and its file and revision location), the feed context and an optional
 * acting user. The feed asks it for identity, UI, type and avatars. Identity rests on the
 * discussion id, while the event id also carries the first unread comment id, so a newly unread
 * comment yields a new event. For notifications it finds the first unread comment in the
 * discussion's comment list and builds a popup with an HTML header and that comment. Clicking a
 * header link sets the discussion's READ_UNREAD flag and moves on to the next notification.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.CommentComponent;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.feed.notifications.FeedItemNotificationUI;
import com.jetbrains.upsource.idea.feed.notifications.NotificationComponent;
import com.jetbrains.upsource.idea.feed.notifications.NotificationType;
import com.jetbrains.upsource.idea.util.HtmlTextPane;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionFeedItem extends FeedItem {
  @NotNull private final DiscussionInFeedDescriptor myDescriptor;
  @Nullable private final FullUserInfo myActorInfo;
  @NotNull private final FeedContext myContext;

  public DiscussionFeedItem(@NotNull DiscussionInFeedDescriptor descriptor, @NotNull FeedContext context, @Nullable FullUserInfo actorInfo) {
    myDescriptor = descriptor;
    myContext = context;
    myActorInfo = actorInfo;
  }

  @Nullable
  public FullUserInfo getActorInfo() {
    return myActorInfo;
  }

  @Override
  @NotNull
  public FeedItemType getType() {
    return DiscussionFeedItemType.INSTANCE;
  }

  @NotNull
  @Override
  public Object getId() {
    // Only the discussion id is used, so the item keeps the same id as new comments arrive.
    return myDescriptor.getDiscussion().getDiscussionId();
  }

  @NotNull
  @Override
  public Object getEventId() {
    // For discussion "d1" whose first unread comment is "c5" this gives the pair (d1, c5). When a
    // different comment becomes the first unread one, the pair changes even though getId stays the
    // same.
    return Pair.create(getDiscussion().getDiscussionId(), getDescriptor().getFirstUnreadCommentId());
  }

  @Override
  @NotNull
  public FeedItemUI createUI(@NotNull Project project, @NotNull FeedUI feedComponent) {
    return new DiscussionFeedItemUI(project, this, feedComponent, myContext);
  }

  @Override
  @Nullable
  public NotificationType getNotificationType() {
    return NotificationType.COMMENTS;
  }

  @Override
  @Nullable
  public FeedItemNotificationUI createNotificationUI(@NotNull Disposable parentDisposable,
                                                     @NotNull Project project,
                                                     @NotNull NotificationComponent mainComponent) {
    Comment comment = getFirstUnreadComment();
    // Returns null when there is no unread comment id or when that id is not among the
    // discussion's comments, so no popup is built.
    return comment == null ? null : new MyFeedItemNotificationUI(parentDisposable, project, mainComponent, comment);
  }

  @NotNull
  @Override
  public Set<String> getAvatarUrls() {
    return DiscussionsUtil.getAvatarUrls(getDiscussion());
  }

  @Nullable
  @Override
  public String getAvatarUrlForNotification() {
    // Prefers the avatar of the unread comment's author. It falls back to the actor's avatar, then
    // to null.
    Comment comment = getFirstUnreadComment();
    if (comment != null) return comment.getAvatarUrl();

    return myActorInfo == null ? null : myActorInfo.getAvatarUrl();
  }

  @NotNull
  public Discussion getDiscussion() {
    return myDescriptor.getDiscussion();
  }

  @NotNull
  public DiscussionInFeedDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DiscussionFeedItem that = (DiscussionFeedItem)o;

    // The context is compared by reference and the descriptor by equals. Actor info is ignored, so
    // items that differ only in actor are equal.
    return myContext == that.myContext && myDescriptor.equals(that.myDescriptor);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, leaving out the actor.
    int result = myDescriptor.hashCode();
    result = 31 * result + myContext.hashCode();
    return result;
  }

  @Nullable
  private Comment getFirstUnreadComment() {
    String commentId = myDescriptor.getFirstUnreadCommentId();
    // Linear search of the comment list by id. It yields null when the id is null or no comment
    // matches.
    return commentId == null? null : ContainerUtil.find(getDiscussion().getCommentsList(), element -> element.getCommentId().equals(commentId));
  }

  /**
   * Popup content for the first unread comment: a header linking to where the comment was made,
   * above the rendered comment.
   */
  private class MyFeedItemNotificationUI extends FeedItemNotificationUI implements Disposable {
    @NotNull private final JComponent myComponent;
    @NotNull private final CommentComponent myCommentComponent;

    public MyFeedItemNotificationUI(@NotNull Disposable parentDisposable,
                                    @NotNull Project project,
                                    @NotNull NotificationComponent mainComponent,
                                    @NotNull Comment comment) {
      // Registering with the parent ties this popup's lifetime to it. The CommentComponent below
      // gets this object as its parent, so disposing the parent disposes both.
      Disposer.register(parentDisposable, this);
      myComponent = new NonOpaquePanel(new VerticalFlowLayout(0, 0,0,true, true));
      myComponent.add(createHeaderTextPane(project, mainComponent));
      myCommentComponent = new CommentComponent(this, project, comment, 10, false, false);
      myCommentComponent.setBorder(IdeBorderFactory.createEmptyBorder(8, 2, 0, 4));
      myComponent.add(myCommentComponent);
      // Called on the whole panel after both the header and the comment have been added.
      DiscussionsUtil.installHyperlinkHandlerInComment(myComponent);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myComponent;
    }

    @Override
    public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
      // Only the comment shows an avatar; the header is plain HTML.
      myCommentComponent.updateAvatar(urlAndSize2Image);
    }

    @NotNull
    private JTextPane createHeaderTextPane(@NotNull Project project, @NotNull NotificationComponent mainComponent) {
      JTextPane headerPane = new HtmlTextPane("UPSOURCE_CUSTOM");
      headerPane.setOpaque(false);
      headerPane.setEditable(false);
      String html = buildHeaderHtml();
      // A null header, for example from an unloaded discussion, becomes an empty "<html></html>"
      // pane.
      headerPane.setText("<html>" + (html == null ? "" : html) + "</html>");
      headerPane.addHyperlinkListener(new FeedHyperlinkListener(project) {
        @Override
        protected void hyperlinkActivated(HyperlinkEvent e) {
          // The inherited feed link handling runs first, before the flag update and the switch to
          // the next notification.
          super.hyperlinkActivated(e);
          Discussion discussion = DiscussionFeedItem.this.getDiscussion();
          if (discussion instanceof LoadedDiscussion) {
            // Only a loaded discussion has its flag updated; otherwise the handler just advances.
            DiscussionsUtil.updateDiscussionFlag(project, ((LoadedDiscussion)discussion).getDiscussionId(), DiscussionFlag.READ_UNREAD, true, false);
          }
          mainComponent.showNextNotification();
        }
      });
      headerPane.setBorder(IdeBorderFactory.createEmptyBorder(1, 2, 1, 2));
      return headerPane;
    }

    @Nullable
    private String buildHeaderHtml() {
      Discussion discussion = myDescriptor.getDiscussion();
      String projectId = myDescriptor.getProjectId();
      // Without a loaded discussion or a non-empty project id there is nothing to link to, so no
      // header is built.
      if (!(discussion instanceof LoadedDiscussion) || projectId == null || projectId.isEmpty()) return null;
      String fileId = myDescriptor.getFileId();
      String revisionId = myDescriptor.getRevisionId();
      String inlineRevisionId = myDescriptor.getInlineRevisionId();
      LoadedDiscussion loadedDiscussion = (LoadedDiscussion)discussion;
      ReviewDescriptor reviewDto = loadedDiscussion.getDiscussionInFile().getReview();
      // The discussion may have no review, in which case the review id and title are passed on as
      // null.
      String reviewId = reviewDto == null ? null : reviewDto.getReviewId();
      String reviewTitle = reviewDto == null ? null : reviewDto.getTitle();

      // Always uses FeedContext.DEFAULT rather than this item's own context.
      return FeedUtil.composeDiscussionHtml(projectId, reviewId, reviewTitle, revisionId, inlineRevisionId, fileId, loadedDiscussion,
                                            FeedContext.DEFAULT, "New comment on file ", "New comment in ", "review ", "revision ");
    }

    /**
     * Has no resources of its own; children registered under this object are released by Disposer.
     */
    @Override
    public void dispose() {

    }
  }
}
