/*
 * Runs on every diff viewer creation: it adds two registered actions to the diff context's shared
 * action list, then sets up the discussions provider for that viewer.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.diff.DiffContext
import com.intellij.diff.DiffExtension
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

class DiscussionsDiffExtension : DiffExtension() {
  override fun onViewerCreated(viewer: FrameDiffTool.DiffViewer, context: DiffContext, request: DiffRequest) {
    val am = ActionManager.getInstance()
    val actions = arrayOf<AnAction>(am.getAction("Upsource.CreateOrShowDiscussionInDiff"), am.getAction("Upsource.OpenDiffInBrowser"))

    val actionsToAdd = actions.asList()

    // A context with no action list yet counts as empty, so the check and the concatenation below
    // still work.
    val currentActions = context.getUserData(DiffUserDataKeys.CONTEXT_ACTIONS) ?: listOf()

    // Add the actions only once per diff context
    if (!currentActions.contains(actionsToAdd.first()))
        context.putUserData(DiffUserDataKeys.CONTEXT_ACTIONS, currentActions + actionsToAdd)

    // Runs for each new viewer, even when the actions were already added, so each viewer in a
    // reused context gets a fresh provider.
    DiscussionsDiffProvider.init(viewer, context, request)
  }
}
