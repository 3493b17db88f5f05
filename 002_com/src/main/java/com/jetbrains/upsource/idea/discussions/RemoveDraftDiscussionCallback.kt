/*
 * Zero-argument callback that clears a stored draft discussion keyed by the task's relative path.
 */
package com.jetbrains.upsource.idea.discussions

import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionsManager

/**
 * Drops the saved draft for local files only; revision-based files or a null relative path leave
 * drafts untouched.
 */
internal class RemoveDraftDiscussionCallback(private val task: CreateOrShowDiscussionAction.MyTask, private val udm: UncommittedDiscussionsManager) : Function0<Unit> {
  override fun invoke() {
    // Read into a local variable so the null check smart-casts it for the call below.
    val relativePath = task.relativePath
    if (!task.isRevisionBasedFile && relativePath != null) {
      udm.removeDraftDiscussion(relativePath)
    }
  }
}
