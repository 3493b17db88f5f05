/*
 * Wraps a head-revision lookup for one project as a SimpleTask, with load errors reported against
 * OpenFileInBrowserAction's log.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.SimpleTask

/**
 * Loads the head revision of projectId in run() and hands its id to callback in applyResults();
 * callback gets null when no revision was loaded.
 */
internal class LoadHeadRevisionIdTask(
    private val connector: UpsourceConnector,
    private val projectId: String,
    private val project: Project,
    private val callback: (String?) -> Unit
) : SimpleTask() {
    /**
     * Set in run and read in applyResults, so applyResults must follow run. Before run finishes,
     * the callback would get null.
     */
    private var revisionId: String? = null

    override fun run() {
        // Errors go to NotifyingThrowableConsumer, so a failed load leaves revisionId null instead
        // of throwing.
        revisionId = connector.client.revisionsClient.loadHeadRevision(
            projectId,
            NotifyingThrowableConsumer(project, OpenFileInBrowserAction.LOG)
        )?.id
    }

    override fun applyResults() {
        callback(revisionId)
    }
}
