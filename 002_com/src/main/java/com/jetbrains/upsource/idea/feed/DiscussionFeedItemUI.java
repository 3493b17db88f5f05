/*
 * Wraps one discussion feed item in a Swing-facing UI object that the feed navigates and selects
 * within, by delegating to an InFeedDiscussionComponent built from the item's descriptor. For
 * discussions that are already loaded, the constructor subscribes to server updates for that
 * discussion's id and forwards each read or star change to the owning FeedUI. Selection,
 * collapsing, avatars and the expand action all pass through to the component or its base UI. When
 * the feed is rebuilt, restoreState moves any unsent draft from the previous UI instance into this
 * one.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.jetbrains.upsource.idea.client.DiscussionChange;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.DiscussionInFeed;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.ReadStatus;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.events.DiscussionUpdatedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionFeedItemUI extends FeedItemUI.Composite implements Disposable {
  @NotNull
  private final InFeedDiscussionComponent myComponent;
  @NotNull
  private final FeedUI myFeedUi;

  @NotNull
  private final DiscussionFeedItem myItem;

  @NotNull
  private final Project myProject;

  public DiscussionFeedItemUI(@NotNull Project project, @NotNull DiscussionFeedItem item, @NotNull FeedUI feedUi, @NotNull FeedContext context) {
    myProject = project;
    // The component is registered with Disposer under this item, so disposing this item also
    // disposes the component.
    myComponent = new InFeedDiscussionComponent(project, item.getDescriptor(), this, context);
    Disposer.register(this, myComponent);
    myFeedUi = feedUi;
    myItem = item;
    Discussion discussion = item.getDiscussion();

    // Only a LoadedDiscussion carries the discussion id needed to subscribe to updates. Other
    // discussions get no listener, so their flags are not refreshed from server events.
    if (discussion instanceof LoadedDiscussion) {
      UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
      if (uem != null)
        uem.addListener(
          new DiscussionUpdatedEventDescriptor(Collections.singletonList(((LoadedDiscussion) discussion).getDiscussionId())),
          new UpsourceEventListener<DiscussionChange>() {
            @Override
            public void onEventTriggered(@Nullable DiscussionChange change) {
              // A null change, or one missing its feed or file part, is dropped without notifying
              // the feed. Otherwise only the id, read status and star flag reach FeedUI.
              if (change != null) {
                final DiscussionInFeed discussionInFeed = change.getChangedDiscussionIdFeed();
                if (discussionInFeed != null) {
                  final DiscussionInFile discussionInFile = discussionInFeed.getDiscussionInFile();
                  if (discussionInFile != null) {
                    myFeedUi.discussionFlagChanged(discussionInFile.getDiscussionId(), discussionInFile.getRead(), discussionInFile.getStar());
                  }
                }
              }
            }

            @Override
            public void onResubscribed() {
            }
          }, this);
    }
  }

  @Override
  @NotNull
  public InFeedDiscussionComponent getComponent() {
    return myComponent;
  }

  @Override
  @NotNull
  public DiscussionFeedItem getItem() {
    return myItem;
  }

  @Override
  public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
    myComponent.updateAvatars(urlAndSize2Image);
  }

  @Override
  public int getChildrenCount() {
    return myComponent.getBaseUI().getComponentsCount();
  }

  @Override
  public void setSelectedChildIndex(int index) {
    // Any negative index, such as -1, means no child is selected and clears the selection. Zero
    // and above select that child.
    if (index < 0) {
      myComponent.getBaseUI().clearSelection();
    }
    else {
      myComponent.getBaseUI().setSelectedIndex(index);
    }
  }

  @Override
  public void markRead() {
    final Discussion discussion = myItem.getDiscussion();

    if (discussion instanceof LoadedDiscussion) {
      final LoadedDiscussion loadedDiscussion = (LoadedDiscussion) discussion;
      // A request is sent only when the discussion is currently UNREAD, so already-read items
      // cause no server call. Non-loaded discussions are never marked.
      if (loadedDiscussion.getDiscussionInFile().getRead() == ReadStatus.UNREAD) {
        DiscussionsUtil
          .updateDiscussionFlag(myProject, loadedDiscussion.getDiscussionId(), DiscussionFlag.READ_UNREAD, true, false);
      }
    }
  }

  @Override
  public boolean performAction() {
    // This handles only the expand hyperlink. It un-collapses the item and returns true to report
    // that the action was consumed. Any other selection returns false.
    if (myComponent.getBaseUI().isExpandHyperlinkComponentSelected()) {
      setCollapsed(false);
      return true;
    }
    return false;
  }

  @Override
  public int getSelectedChildIndex() {
    return myComponent.getBaseUI().getSelectionIndex();
  }

  @Override
  public JComponent getSelectedChildComponent() {
    return myComponent.getBaseUI().getSelectedComponent();
  }

  @Override
  public boolean isCollapsed() {
    return myComponent.isCollapsed();
  }

  @Override
  public void setCollapsed(boolean value) {
    myComponent.setCollapsed(value);
  }

  @NotNull
  public FeedUI getFeedUI() {
    return myFeedUi;
  }

  @Override
  public void restoreState(@NotNull FeedItemUI oldUI) {
    // This assumes the previous UI is a DiscussionFeedItemUI and throws ClassCastException
    // otherwise. The draft is saved from the old component against the old discussion, then
    // restored into this component against the current discussion.
    DiscussionFeedItemUI old = (DiscussionFeedItemUI) oldUI;
    myComponent.getBaseUI().restoreDraftData(myItem.getDiscussion(), old.myComponent.getBaseUI().saveDraftData(old.myItem.getDiscussion()));
  }
}
