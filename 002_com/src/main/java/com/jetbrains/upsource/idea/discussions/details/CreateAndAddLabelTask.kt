/*
 * Background job that creates a new label in a project and then attaches it to one discussion.
 * These are two server calls in a strict order, because the second call needs the label the first
 * one returns. Both calls report failures through a notifying consumer tied to the project and the
 * manage-labels action's logger.
 */
package com.jetbrains.upsource.idea.discussions.details

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

/**
 * Represents a background task, which creates a label, and then adds
 * the label to the discussion.
 */
internal class CreateAndAddLabelTask(
        private val connector: UpsourceConnector,
        private val projectId: String,
        private val labelName: String,
        private val colorId: String,
        private val project: Project?,
        private val discussionId: String) : SimpleTask() {

    override fun run() {
        // Read from the connector when the task runs, not when it is built, so the task uses
        // whatever clients the connector holds at that moment.
        val labelsClient = connector.client.labelsClient
        // The label is created first because adding it to the discussion needs the new label's id;
        // a null id is passed so a new label is made rather than an existing one edited.
        val label = labelsClient?.createOrEditLabel(projectId, null, labelName, colorId,
                NotifyingThrowableConsumer(project, ManageLabelsAction.LOG))

        // If creation failed or no labels client exists, the label is null and the discussion is
        // left untouched; errors go to the notifying consumer.
        label?.let {
            // The discussions client is read the same way at run time and reports its errors to
            // the same project and logger as the create step.
            connector.client.discussionsClient
                    .addDiscussionLabel(projectId, discussionId, it.id,
                            NotifyingThrowableConsumer(project, ManageLabelsAction.LOG))
        }
    }
}
