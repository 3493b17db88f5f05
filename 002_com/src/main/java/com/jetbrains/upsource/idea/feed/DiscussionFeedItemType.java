/*
 * A single shared type for all discussion feed items, supplying the actions offered on a
 * discussion, each built for the given component.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.actionSystem.AnAction;
import com.jetbrains.upsource.idea.discussions.details.EditCommentAction;
import com.jetbrains.upsource.idea.discussions.details.ManageLabelsAction;
import com.jetbrains.upsource.idea.discussions.details.OpenCommentInBrowserAction;
import com.jetbrains.upsource.idea.discussions.details.RemoveCommentAction;
import com.jetbrains.upsource.idea.discussions.details.ReplyToCommentAction;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class DiscussionFeedItemType extends FeedItemType {
  @NotNull
  public static final DiscussionFeedItemType INSTANCE = new DiscussionFeedItemType();

  /**
   * A private constructor leaves INSTANCE as the only instance.
   */
  private DiscussionFeedItemType() {
  }

  @NotNull
  @Override
  public List<AnAction> createActions(@NotNull JComponent component) {
    // Each call creates new action objects in a fixed-size list, and the list order sets the order
    // in which the actions appear.
    return Arrays.asList(
        new ResolveReviewDiscussionAction(component),
        new ReplyToCommentAction(component),
        new EditCommentAction(component),
        new RemoveCommentAction(component),
        new ManageLabelsAction(component),
        new OpenCommentInBrowserAction(component)
    );
  }
}
