/*
 * Dumb-aware action that binds the confirm shortcut on the root component and calls the callback
 * with true. It is the counterpart of CancelShortcutAction.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.SystemInfo
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.KeyStroke

// Ctrl+Enter (Cmd+Enter on macOS) in root means OK.
internal class OkShortcutAction(root: JComponent, private val callback: (ok: Boolean) -> Unit) : DumbAwareAction() {
  init {
    // The modifier key is chosen once, at construction, from SystemInfo.isMac.
    registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, if (SystemInfo.isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK)), root)
  }

  override fun actionPerformed(e: AnActionEvent) {
    callback(true)
  }
}
