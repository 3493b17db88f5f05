/*
 * Holds the project and URL fixed at construction and forwards both unchanged to
 * GitlabLoginOrLogoutAction.performLogin on every invocation.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.authorization.GitlabLoginOrLogoutAction

/**
 * Callback passed as performLogin to notifyNoToken; starts the GitLab login for the given URL.
 */
internal class GitlabLoginCallback(private val project: Project, private val url: String) : () -> Unit {
  override fun invoke() {
    GitlabLoginOrLogoutAction.performLogin(project, url)
  }
}
