/*
 * Action labelled Rescan that hands off to the status bar manager. As a DumbAwareAction, it stays
 * available while the IDE is indexing.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class RescanProjectsAction(private val myStatusBarConnectionIndicatorManager: StatusBarConnectionIndicatorManager)
  : DumbAwareAction("Rescan") {

  /**
   * Clears the current results and starts a new project scan.
   */
  override fun actionPerformed(e: AnActionEvent) {
    myStatusBarConnectionIndicatorManager.clearAndRunScanning()
  }
}
