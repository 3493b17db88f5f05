/*
 * Zero-argument function that, when called, creates a login-required warning pane with the GitHub
 * message and a login link, and publishes it through a shared AtomicReference. loginCallback may
 * be null and is passed to createLoginRequiredWarning unchanged.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.GithubLoginOrLogoutAction
import com.jetbrains.upsource.idea.util.HtmlTextPane
import java.util.concurrent.atomic.AtomicReference

/**
 * Builds the GitHub login warning on invocation and stores it in textPane, replacing any pane held
 * before; the link runs the GitHub login for this Upsource URL.
 */
internal class GithubLoginWarningCallback(private val textPane: AtomicReference<HtmlTextPane?>,
                                         private val loginCallback: (() -> Unit)?,
                                         private val project: Project,
                                         private val upsourceUrl: String) : Function0<Unit> {
  override fun invoke() {
    // The pane is only created and stored here; whoever reads textPane decides where it is shown.
    textPane.set(createLoginRequiredWarning(
      UpsourceBundle.message("login.to.github.required.warning"),
      loginCallback
    ) {
      // Uses the project and upsourceUrl captured at construction, so the link always logs in
      // against that fixed URL.
      GithubLoginOrLogoutAction.performLogin(project, upsourceUrl)
    })
  }
}
