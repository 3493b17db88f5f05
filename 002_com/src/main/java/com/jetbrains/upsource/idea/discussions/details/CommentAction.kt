/*
 * Base for comment actions that inherit the discussion enable-and-run logic and, on construction,
 * bind the platform's common shortcut for the given button kind to the passed component.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.ui.CommonActionsPanel

import javax.swing.Icon
import javax.swing.JComponent

abstract class CommentAction protected constructor(title: String, description: String?, icon: Icon, component: JComponent,
                                                   buttons: CommonActionsPanel.Buttons)
  : DiscussionBasedAction(title, description, icon, component) {

  init {
    registerCustomShortcutSet(CommonActionsPanel.getCommonShortcut(buttons), component)
  }
}
