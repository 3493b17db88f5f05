/*
 * Base for commands tied to an IDE project, which stays null when no open project matched
 * projectId; subclasses build a browser link and may pass an IDE handler to the callback.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.client.UpsourceConnector

abstract class Command(val project: Project?, protected val projectId: String) {
  @Throws(IncorrectParamsException::class)
  fun validateExecutionInIde() {
    if (project == null) {
      throw IncorrectParamsException(IncorrectParamsErrorType.PROJECT_NOT_FOUND, "cannot find project $projectId in IDE")
    }
  }

  /**
   * By default this reports neither a handler nor an error.
   */
  open fun getExecuteInIdeHandler(callback: (handler: ExecuteInIdeHandler?, errorMessage: String?) -> Unit, force: Boolean) {
    callback(null, null)
  }

  /**
   * Returns null if command cannot be executed in the browser
   */
  abstract fun buildBrowserLink(connector: UpsourceConnector): String?
}
