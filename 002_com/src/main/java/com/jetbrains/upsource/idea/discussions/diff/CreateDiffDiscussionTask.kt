/*
 * Posts a new discussion anchored to a place in a diff, as a cancellable background task with a
 * caller-given title. It copies the file, revision and range captured in the action's task object
 * onto a fresh anchor from the discussions client. It then sends the anchor with the text and the
 * optional review id. Errors surface as a dialog over the given component.
 */
package com.jetbrains.upsource.idea.discussions.diff

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer

import javax.swing.JComponent

/**
 * Background task that builds a discussion anchor from the selection in a diff and posts a new
 * discussion; the task can be cancelled.
 */
class CreateDiffDiscussionTask internal constructor(
    title: String,
    private val connector: UpsourceConnector,
    private val myTask: CreateOrShowDiscussionInDiffAction.MyTask,
    private val projectId: String,
    private val reviewId: String?,
    private val text: String,
    private val context: JComponent,
    project: Project
) : Task.Backgroundable(project, title, true) {

    override fun run(indicator: ProgressIndicator) {
        val discussionsClient = connector.client.discussionsClient
        // A new anchor is made on every run; all of its fields must be filled before
        // createDiscussion sends it.
        val anchor = discussionsClient.createAnchor()

        // The file and revision always come straight from the action's task; only the inline
        // revision and the range depend on its state.
        anchor.fileId = myTask.fileId
        anchor.revisionId = myTask.revisionId

        // The inline revision is set only when it is known and differs from the anchor's revision,
        // so an anchor on a single revision carries no inline revision.
        if (myTask.inlineRevisionId != null && myTask.inlineRevisionId != myTask.revisionId) {
            // For example, inline revision r2 with revision r1 is set, while inline r1 with
            // revision r1, or a null inline revision, leaves the field unset.
            anchor.inlineRevisionId = myTask.inlineRevisionId
        }

        // Prefer the interpolated range unless it is missing or empty
        anchor.textRange = when {
            // The !! casts are needed because a property of another object cannot be smart-cast
            // after the null check. A null range and a present but empty range both fall through
            // to realRange.
            myTask.interpolatedRange != null && !myTask.interpolatedRange!!.isEmpty -> myTask.interpolatedRange!!
            else -> myTask.realRange
        }

        // Any failure is passed to a consumer that shows a dialog over the given component and
        // logs through the action's logger.
        discussionsClient.createDiscussion(
            projectId, anchor, reviewId, text, DialogShowingThrowableConsumer(
                context,
                UpsourceBundle.message("new.discussion.popup.title"),
                CreateOrShowDiscussionInDiffAction.LOG
            )
        )
    }
}
