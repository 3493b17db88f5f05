package com.jetbrains.upsource.idea.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

object ProjectUtilities {

    private val LOG = Logger.getInstance(ProjectUtilities::class.java)

    @JvmStatic
    fun checkConnectedToGithubOrGitlab(project: Project) {
        val settings = UpsourceProjectSettings.getInstance(project) ?: return
        val url = settings.upsourceUrl
        if (url.isEmpty()) return
        val projectId = settings.projectId ?: return
        // Nothing happens without a connector, and the check returns early when there are no
        // settings, no URL or no project id.
        AuthManager.getUpsourceConnector(project, { connector ->
            if (connector == null) return@getUpsourceConnector
            Util.executeOnPooledThread {
                checkWantsGithubOrGitlabToken(connector, projectId, url,
                        { notifyNoGithubToken(project, url) },
                        { notifyNoGitlabToken(project, url) })
            }
        }, false)
    }

    /**
     * Runs the matching callback only when the project is linked to that host and the stored token
     * for upsourceUrl is missing.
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
     * Runs the matching callback only when the project is linked to that host and a token for
     * upsourceUrl is stored.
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
        // Must run off the dispatch thread because loading the project descriptor is a blocking
        // server call; checkConnectedToGithubOrGitlab moves it to a pooled thread for this reason.
        Util.assertNotDispatchThread()
        val throwableConsumer = LoggingThrowableConsumer(LOG)
        try {
            connector.loadFullProjectDescriptor(projectId, throwableConsumer)?.let {
                when {
                    // The when picks at most one host: a project flagged for both GitHub and
                    // GitLab is checked only for GitHub. A null flag counts as false, so a project
                    // with neither flag set runs no callback.
                    it.isConnectedToGithub ?: false -> checkToken(upsourceUrl, UpsourceGlobalSettings::getGithubToken, checkGithubToken)
                    it.isConnectedToGitlab ?: false -> checkToken(upsourceUrl, UpsourceGlobalSettings::getGitlabToken, checkGitlabToken)
                }
            }
        } catch (t: Throwable) {
            throwableConsumer.consume(t)
        }
    }

    fun notifyNoGithubToken(project: Project, url: String) {
        val title = UpsourceBundle.message("no-github-token.notification.title")
        val content = UpsourceBundle.message("no-github-token.notification.content")
        notifyNoToken(project, title, content, ProjectUtilitiesNotifyNoGithubTokenClosure(project, url))
    }

    fun notifyNoGitlabToken(project: Project, url: String) {
        val title = UpsourceBundle.message("no-gitlab-token.notification.title")
        val content = UpsourceBundle.message("no-gitlab-token.notification.content")
        notifyNoToken(project, title, content, ProjectUtilitiesNotifyNoGitlabTokenClosure(project, url))
    }

}
