/*
 * Keeps one AuthManager per Upsource server URL and sets up HTTPS handling for the plugin. On
 * construction it hooks project open and close events, installs the platform SSL context as the
 * https socket factory for the Apache HttpClient, and ties its lifetime to the application.
 * getAuthManager creates managers lazily under a lock on the map. disposeObsoleteConnections drops
 * managers whose URL no longer appears in any open project's settings. SSL validation is switched
 * off at most once per process, as soon as any open project asks for it.
 */
package com.jetbrains.upsource.idea.authorization

import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerAdapter
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.ssl.CertificateManager
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl
import com.jetbrains.upsource.idea.StatusBarConnectionIndicatorManager
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.disableSslCertificateValidation
import java.net.URI
import java.net.URISyntaxException
import org.apache.commons.httpclient.protocol.Protocol
import org.jetbrains.annotations.TestOnly
import org.jsslutils.extra.apachehttpclient.SslContextedSecureProtocolSocketFactory

class AuthorizationComponent : Disposable {
    /**
     * Keyed by the exact URL string passed to getAuthManager; every read and write is synchronized
     * on this map.
     */
    private val authManagers = HashMap<String, AuthManager>()

    init {
        ProjectManager.getInstance().addProjectManagerListener(object : ProjectManagerAdapter() {
            override fun projectOpened(project: Project) {
                disableSslValidationIfNecessary()
            }

            override fun projectClosed(project: Project) {
                disposeObsoleteConnections()
            }
        })

        IdeaApiConnectorImpl.getInstance().setupSslValidation()
        // Covers projects that were already open before the listener above was added.
        disableSslValidationIfNecessary()

        val factory = SslContextedSecureProtocolSocketFactory(CertificateManager.getInstance().sslContext, true)
        Protocol.registerProtocol("https", Protocol("https", factory, 443))

        // Disposing the application disposes this component, and through it every AuthManager
        // registered as its child in getAuthManager.
        Disposer.register(ApplicationManager.getApplication(), this)
    }

    override fun dispose() {}

    fun upsourceProjectSettingsChanged() {
        disposeObsoleteConnections()
        disableSslValidationIfNecessary()
    }

    fun disposeObsoleteConnections() {
        // Blank or missing URLs are dropped, so a project without a configured server keeps no
        // manager alive; for example, if the open projects use only server A, A's manager stays
        // and one kept for B is disposed.
        val urls = ProjectManager.getInstance().openProjects.mapNotNull {
            val url = UpsourceProjectSettings.getInstance(it)?.upsourceUrl ?: ""
            if (url.isNotEmpty()) url else null
        }.toSet()

        synchronized(authManagers) {
            // An explicit iterator lets entries be removed while the map is being walked.
            val iterator = authManagers.entries.iterator()
            while (iterator.hasNext()) {
                val (url, authManager) = iterator.next()
                if (!urls.contains(url)) {
                    Disposer.dispose(authManager)
                    iterator.remove()
                }
            }
        }
    }

    @Throws(URISyntaxException::class)
    fun getAuthManager(upsourceUrl: String): AuthManager {
        synchronized(authManagers) {
            var authManager = authManagers[upsourceUrl]

            if (authManager == null) {
                // URI throws URISyntaxException for a malformed URL before anything is stored, so
                // a bad URL leaves the map unchanged.
                authManager = AuthManager(URI(upsourceUrl))
                Disposer.register(this, authManager)
                // Refresh the connection indicators of all open projects when the connection changes
                authManager.addListener({
                    val projects = ProjectManager.getInstance().openProjects
                    for (project in projects) {
                        StatusBarConnectionIndicatorManager.getInstance(project).updateStatusIndicators(false)
                    }
                }, null)
                authManagers[upsourceUrl] = authManager
            }

            return authManager
        }
    }

    @TestOnly
    fun clear() {
        synchronized(authManagers) {
            for (authManager in authManagers.values) {
                Disposer.dispose(authManager)
            }
            authManagers.clear()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(AuthorizationComponent::class.java)

        var isSslValidationDisabled: Boolean = false
            private set

        fun getInstance(): AuthorizationComponent {
            return ServiceManager.getService(AuthorizationComponent::class.java)
        }

        private fun disableSslValidationIfNecessary() {
            val projects = ProjectManager.getInstance().openProjects
            for (project in projects) {
                // Only the first project with the option triggers the call; later calls would do
                // nothing anyway once the flag is set.
                if (UpsourceProjectSettings.getNotNullState(project).isDisableSslValidation) {
                    disableSslValidation(project)
                    break
                }
            }
        }

        fun disableSslValidation(contextProject: Project) {
            if (!isSslValidationDisabled) {
                // The flag is set before the attempt, so a failure is logged once and never
                // retried, and the warning is still shown.
                isSslValidationDisabled = true
                try {
                    disableSslCertificateValidation()
                } catch (t: Throwable) {
                    LOG.error(t)
                }

                Util.reportNotification(contextProject, "Upsource Integration", "SSL certificate validation is disabled", NotificationType.WARNING)
            }
        }
    }
}
