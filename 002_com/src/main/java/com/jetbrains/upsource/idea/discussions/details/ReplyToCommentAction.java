/*
 * A comment action for replying to a comment, using bundle texts, the reply icon and the ADD
 * button slot; it is enabled only while the UI's isReplyEnabled holds.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.CommonActionsPanel;
import com.jetbrains.upsource.idea.UpsourceBundle;

import icons.UpsourceIcons;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class ReplyToCommentAction extends CommentAction {
  public ReplyToCommentAction(@NotNull JComponent component) {
    super(UpsourceBundle.message("reply.to.comment.action.text"), UpsourceBundle.message("reply.to.comment.action.description"),
          UpsourceIcons.REPLY, component, CommonActionsPanel.Buttons.ADD);
  }

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    return ui.isReplyEnabled();
  }

  @Override
  protected void execute(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    // Each run passes null and 0 to reply, so the reply never depends on the event.
    ui.reply(null, 0);
  }
}
