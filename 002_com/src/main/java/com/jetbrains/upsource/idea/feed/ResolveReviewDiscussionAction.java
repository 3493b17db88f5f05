/*
 * Resolve-discussion action scoped to one component: it resolves the discussion UI from the
 * event's data context and enables itself only when that UI lies inside the given component.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.details.DiscussionBaseUI;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResolveReviewDiscussionAction extends ResolveDiscussionAction {

  /**
   * Container that bounds which discussion UIs this instance reacts to.
   */
  @NotNull private final JComponent myComponent;

  public ResolveReviewDiscussionAction(@NotNull JComponent component) {
    myComponent = component;
  }

  @Override
  @Nullable
  protected Discussion getDiscussion(@NotNull AnActionEvent e) {
    final DiscussionBaseUI discussionBaseUI = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(e.getDataContext());
    return discussionBaseUI == null ? null : discussionBaseUI.getDiscussion();
  }

  @Override
  @Nullable
  protected Project getProject(@NotNull AnActionEvent e) {
    return e.getProject();
  }

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent e) {
    final DiscussionBaseUI discussionBaseUI = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(e.getDataContext());
    // The descendant check keeps separate instances, each bound to its own component, from acting
    // on a discussion shown elsewhere.
    return discussionBaseUI != null && SwingUtilities.isDescendingFrom(discussionBaseUI.getComponent(), myComponent);
  }
}
