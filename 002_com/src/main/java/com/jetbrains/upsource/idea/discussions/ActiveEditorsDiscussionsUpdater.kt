/*
 * SimpleUpdater that reloads discussions for the active editors through DiscussionsManager. It
 * passes its Boolean parameter on as reloadIfOnlyRevisionChanged and runAfter as the completion
 * callback.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.util.SimpleUpdater

class ActiveEditorsDiscussionsUpdater(private val manager: DiscussionsManager,
                                project: Project) : SimpleUpdater<Boolean>(project) {

  override fun performUpdate(reloadIfOnlyRevisionChanged: Boolean, runAfter: Runnable) {
    // A disposed project cannot be reloaded, so a queued update that runs after closing becomes a
    // no-op.
    if (manager.myProject.isDisposed) return
    manager.doReloadDiscussionsForActiveEditors(runAfter, reloadIfOnlyRevisionChanged)
  }
}
