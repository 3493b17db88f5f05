/*
 * Background task that resolves a set of project ids to names through the connector, then gives
 * the id-to-name map to a callback.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer

/**
 * The true argument to Task.Backgroundable lets the user cancel the task.
 */
class LoadProjectNamesTask(popupTitle: String,
                         private val connector: UpsourceConnector,
                         private val projectIds: Collection<String>,
                         private val callback: (Map<String, String>) -> Unit,
                         project: Project)
  : Task.Backgroundable(project, popupTitle, true) {

  /**
   * Starts as an empty map, so the callback never receives null.
   */
  private var result: Map<String, String> = mapOf()

  /**
   * Runs off the UI thread. Load errors are passed to the logging consumer.
   */
  override fun run(indicator: ProgressIndicator) {
    // result is replaced only when loadProjectNames returns, and onSuccess hands over whatever it
    // returned.
    result = connector.loadProjectNames(projectIds,
                                        LoggingThrowableConsumer(StatusBarConnectionIndicatorManager.LOG))
  }

  /**
   * The callback runs only on success, so a cancelled task never calls it.
   */
  override fun onSuccess() = callback(result)
}
