/*
 * A comment action for removing a comment, using bundle texts, the remove icon and the REMOVE
 * button slot; it is enabled only while the UI's isRemoveEnabled holds.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.CommonActionsPanel;
import com.jetbrains.upsource.idea.UpsourceBundle;

import icons.UpsourceIcons;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class RemoveCommentAction extends CommentAction {
  public RemoveCommentAction(@NotNull JComponent component) {
    super(UpsourceBundle.message("remove.comment.action.title"), UpsourceBundle.message("remove.comment.action.description"),
          UpsourceIcons.REMOVE, component, CommonActionsPanel.Buttons.REMOVE);
  }

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    return ui.isRemoveEnabled();
  }

  @Override
  protected void execute(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    // The event is not used; removal depends only on the UI.
    ui.remove();
  }
}
