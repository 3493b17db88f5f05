package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.CommonActionsPanel;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.feed.FeedUI;

import javax.swing.JComponent;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditCommentAction extends CommentAction {
  public EditCommentAction(@NotNull JComponent component) {
    super(UpsourceBundle.message("edit.action.text"), UpsourceBundle.message("edit.comment.action.description"), AllIcons.Actions.Edit,
          component, CommonActionsPanel.Buttons.EDIT);
  }

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    return isActionEnabled(ui);
  }

  private static boolean isActionEnabled(@NotNull DiscussionBaseUI ui) {
    return ui.isEditEnabled();
  }

  @Override
  protected void execute(@NotNull AnActionEvent e, @NotNull DiscussionBaseUI ui) {
    execute(ui);
  }

  private static Unit execute(@NotNull DiscussionBaseUI ui) {
    // Opens the editor for the existing comment; the arguments null and 0 are passed to edit
    // unchanged.
    ui.edit(null, 0);
    // Returns Unit so this method reference fits the Kotlin function type that DiscussionBasedAction.Companion.execute
    // expects.
    return Unit.INSTANCE;
  }

  public static boolean isEnabled(@NotNull DataContext dataContext, @Nullable JComponent contextComponent) {
    // Static entry point that does not need an action instance; it uses the same enable rule as
    // the instance method, applied to the UI DiscussionBasedAction.Companion finds from the context.
    return DiscussionBasedAction.Companion.isActionEnabled(dataContext, contextComponent, ui -> isActionEnabled(ui));
  }

  public static boolean isChildComponentFocused(@NotNull FeedUI feedUI) {
    return DiscussionBasedAction.Companion.isChildComponentFocused(feedUI);
  }

  public static void execute(@NotNull DataContext dataContext) {
    // Runs the edit on the UI that DiscussionBasedAction.Companion resolves from the data context.
    DiscussionBasedAction.Companion.execute(dataContext, ui -> execute(ui));
  }
}
