/*
 * Detects whether the Upsource project on the configured server is connected to GitHub or GitLab,
 * then warns that no token for that service is stored, or reports that one is.
 * checkConnectedToGithubOrGitlab reads the project settings, obtains a connector and runs the
 * check on a pooled thread. Both public checks share one private routine. That routine loads the
 * project descriptor and passes the token stored for the server URL to a callback. Each warning
 * carries a hyperlink that dismisses it and then starts a login callback.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import javax.swing.event.HyperlinkEvent

/**
 * The notification is expired before performLogin runs, so a clicked warning is gone by the time
 * login starts.
 */
internal fun notifyNoToken(project: Project, title: String, content: String, performLogin: () -> Unit) {
  Util.reportNotification(project, "Upsource: Third-party Synchronization", title, content, NotificationType.WARNING,
                          object : NotificationListener.Adapter() {
                            override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
                              notification.expire()
                              performLogin()
                            }
                          })
}

/**
 * Runs onNoToken only for an empty token; checkTokenExists below is its exact inverse.
 */
internal fun checkNoToken(token: String, onNoToken: () -> Unit) {
  if (token.isEmpty()) onNoToken()
}

internal fun checkTokenExists(token: String, onTokenExists: () -> Unit) {
  if (token.isNotEmpty()) onTokenExists()
}

/**
 * The token getter is passed in, so one path serves both GitHub and GitLab; the token is looked up
 * by server URL in the global settings.
 */
internal fun checkToken(upsourceUrl: String,
                        getToken: (UpsourceGlobalSettings, String) -> String,
                        check: (String) -> Unit) {
  val instance = UpsourceGlobalSettings.getInstance()
  check(getToken(instance, upsourceUrl))
}

object ProjectUtilities {

    private val LOG = Logger.getInstance(ProjectUtilities::class.java)

    @JvmStatic
    fun checkConnectedToGithubOrGitlab(project: Project) {
        // A missing settings object, an empty URL or a null project id ends the check with no
        // notification.
        val settings = UpsourceProjectSettings.getInstance(project) ?: return
        val url = settings.upsourceUrl
        if (url.isEmpty()) return
        val projectId = settings.projectId ?: return
        AuthManager.getUpsourceConnector(project, { connector ->
            if (connector == null) return@getUpsourceConnector
            // The check performs a blocking descriptor load and asserts it is off the dispatch
            // thread, so it must run here rather than in the connector callback.
            Util.executeOnPooledThread {
                checkWantsGithubOrGitlabToken(connector, projectId, url,
                        { notifyNoGithubToken(project, url) },
                        { notifyNoGitlabToken(project, url) })
            }
        }, false)
    }

    /**
     * Calls the matching callback only when the server project is linked to that service and the
     * stored token for upsourceUrl is empty.
     */
    fun checkWantsGithubOrGitlabToken(connector: UpsourceConnector,
                                      projectId: String,
                                      upsourceUrl: String,
                                      onNoGithubToken: () -> Unit,
                                      onNoGitlabToken: () -> Unit) {
        checkGithubOrGitlabIntegration(connector, projectId, upsourceUrl,
                { checkNoToken(it, onNoGithubToken) },
                { checkNoToken(it, onNoGitlabToken) })
    }

    /**
     * Calls the matching callback only when the project is linked to that service and a non-empty
     * token is stored.
     */
    fun checkGithubOrGitlabIntegrationAvailable(connector: UpsourceConnector,
                                                projectId: String,
                                                upsourceUrl: String,
                                                onGithubIntegrationAvailable: () -> Unit,
                                                onGitlabIntegrationAvailable: () -> Unit) {
        checkGithubOrGitlabIntegration(connector, projectId, upsourceUrl,
                { checkTokenExists(it, onGithubIntegrationAvailable) },
                { checkTokenExists(it, onGitlabIntegrationAvailable) })
    }

    private fun checkGithubOrGitlabIntegration(connector: UpsourceConnector,
                                               projectId: String,
                                               upsourceUrl: String,
                                               checkGithubToken: (String) -> Unit,
                                               checkGitlabToken: (String) -> Unit) {
        // Callers must already be on a background thread.
        Util.assertNotDispatchThread()
        // Errors reported by the descriptor load and errors caught below go to this same consumer,
        // so none propagate to the caller.
        val throwableConsumer = LoggingThrowableConsumer(LOG)
        try {
            // A null descriptor skips both checks.
            connector.loadFullProjectDescriptor(projectId, throwableConsumer)?.let {
                when {
                    // Null flags count as false, and GitHub is tested first, so at most one token
                    // is checked: with isConnectedToGithub true and isConnectedToGitlab true, only
                    // the GitHub token is examined.
                    it.isConnectedToGithub ?: false -> checkToken(upsourceUrl, UpsourceGlobalSettings::getGithubToken, checkGithubToken)
                    it.isConnectedToGitlab ?: false -> checkToken(upsourceUrl, UpsourceGlobalSettings::getGitlabToken, checkGitlabToken)
                }
            }
        } catch (t: Throwable) {
            throwableConsumer.consume(t)
        }
    }

    /**
     * The login callback receives the project and server URL so it can sign in to that server.
     */
    fun notifyNoGithubToken(project: Project, url: String) {
        val title = UpsourceBundle.message("no-github-token.notification.title")
        val content = UpsourceBundle.message("no-github-token.notification.content")
        notifyNoToken(project, title, content, GithubLoginCallback(project, url))
    }

    fun notifyNoGitlabToken(project: Project, url: String) {
        val title = UpsourceBundle.message("no-gitlab-token.notification.title")
        val content = UpsourceBundle.message("no-gitlab-token.notification.content")
        notifyNoToken(project, title, content, GitlabLoginCallback(project, url))
    }

}
