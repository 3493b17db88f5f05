/*
 * Zero-argument function that builds a GitLab login-required warning pane and publishes it through
 * the shared AtomicReference, so whoever holds the reference can read it later.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.GitlabLoginOrLogoutAction
import com.jetbrains.upsource.idea.util.HtmlTextPane
import java.util.concurrent.atomic.AtomicReference

/**
 * Same as the GitHub variant but with the GitLab message key and GitLab login; textPane keeps only
 * the most recently built pane.
 */
internal class GitlabLoginWarningCallback(private val textPane: AtomicReference<HtmlTextPane?>,
                                         private val loginCallback: (() -> Unit)?,
                                         private val project: Project,
                                         private val upsourceUrl: String) : Function0<Unit> {
  override fun invoke() {
    // loginCallback may be null and is passed on unchanged; createLoginRequiredWarning decides
    // what happens when it is null.
    textPane.set(createLoginRequiredWarning(
      UpsourceBundle.message("login-to-gitlab-required-warning.text"),
      loginCallback
    ) {
      // Runs on hyperlink activation, before loginCallback is invoked.
      GitlabLoginOrLogoutAction.performLogin(project, upsourceUrl)
    })
  }
}
