/*
 * Holds the project and URL fixed at construction and forwards both unchanged to
 * GithubLoginOrLogoutAction.performLogin on every invocation.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.authorization.GithubLoginOrLogoutAction

/**
 * Callback passed as performLogin to notifyNoToken; starts the GitHub login for the given URL.
 */
internal class GithubLoginCallback(private val project: Project, private val url: String) : () -> Unit {
  override fun invoke() {
    GithubLoginOrLogoutAction.performLogin(project, url)
  }
}
