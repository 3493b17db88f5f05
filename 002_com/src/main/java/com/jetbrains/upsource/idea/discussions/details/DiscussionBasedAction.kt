/*
 * Base for actions that work on the discussion UI taken from the action's data context. update
 * enables the action only when all three checks pass: no nested feed control has focus, a
 * discussion UI is present inside the action's own component, and the subclass check succeeds.
 * actionPerformed looks up the same UI and passes it to the subclass, and it does nothing if no UI
 * is found. The companion helpers are not private, so other code can run the same checks.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.upsource.idea.UpsourceDataKeys
import com.jetbrains.upsource.idea.feed.FeedUI

import java.awt.KeyboardFocusManager

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingUtilities

abstract class DiscussionBasedAction protected constructor(title: String, description: String?, icon: Icon,
                                                           private val component: JComponent)
  : DumbAwareAction(title, description, icon) {

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = isActionEnabled(e.dataContext, component) { ui -> isEnabled(e, ui) }
  }

  protected abstract fun isEnabled(e: AnActionEvent, ui: DiscussionBaseUI): Boolean

  override fun actionPerformed(e: AnActionEvent) {
    execute(e.dataContext) { ui -> execute(e, ui) }
  }

  protected abstract fun execute(e: AnActionEvent, ui: DiscussionBaseUI)

  protected companion object {
    fun isActionEnabled(dataContext: DataContext, contextComponent: JComponent?,
                        isEnabled: Function1<DiscussionBaseUI, Boolean>): Boolean {
      // When focus is on a control nested in the feed content panel, the action is disabled before
      // the discussion UI is looked up, so the subclass check never runs.
      if (isChildComponentFocused(dataContext)) {
        return false
      }

      // The UI must sit inside contextComponent, so an action registered on one panel is not
      // enabled by a discussion UI that belongs to another part of the window.
      val ui = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(dataContext) as DiscussionBaseUI?
      return ui != null && SwingUtilities.isDescendingFrom(ui.component, contextComponent) && isEnabled.invoke(ui)
    }

    private fun isChildComponentFocused(dataContext: DataContext): Boolean {
      val feedUi = UpsourceDataKeys.FEED_UI.getData(dataContext) as FeedUI?
      return feedUi != null && isChildComponentFocused(feedUi)
    }

    // True when focus is on a component nested inside the feed content panel (not the panel itself)
    fun isChildComponentFocused(feedUi: FeedUI): Boolean {
      val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
      // A null focus owner, as when no component of this application has focus, counts as not
      // nested, so the action can still be enabled.
      return focusOwner != null && focusOwner !== feedUi.contentPanel && SwingUtilities.isDescendingFrom(focusOwner,
        feedUi.contentPanel)
    }

    fun execute(dataContext: DataContext, executeSpecific: (DiscussionBaseUI) -> Unit) {
      // This path repeats neither the focus check nor the containment check from update; only a
      // missing UI stops it.
      val ui = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(dataContext) as DiscussionBaseUI? ?: return

      executeSpecific(ui)
    }
  }
}
