/*
 * Dumb-aware action that binds Escape on the given root component and reports cancellation by
 * calling the callback with false.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.DumbAwareAction
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.KeyStroke

// Escape in root means Cancel.
internal class CancelShortcutAction(root: JComponent, private val callback: (ok: Boolean) -> Unit) : DumbAwareAction() {
  init {
    // Registered in init, so the shortcut works from construction on, with no modifier keys.
    registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)), root)
  }

  override fun actionPerformed(e: AnActionEvent) {
    callback(false)
  }
}
