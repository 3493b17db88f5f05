/*
 * Runnable that replays a stored action with its stored event when run. The VCS root is exposed to
 * callers but is not used by run.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vcs.FilePath

/**
 * Runs the host's "UpdateFiles" action on the VCS root, with the event it was enabled for.
 */
class DefaultCheckoutRevisionHandler(private val action: AnAction,
                                     private val event: AnActionEvent,
                                     val vcsRoot: FilePath) : Runnable {
  override fun run() {
    action.actionPerformed(event)
  }
}
