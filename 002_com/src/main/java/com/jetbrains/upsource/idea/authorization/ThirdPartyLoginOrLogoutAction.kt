/*
 * Runs a toolbar action that either logs the user in to, or out of, a third-party service tied to
 * the project's Upsource server. Subclasses supply the stored-token lookup and the menu texts, and
 * a Provider supplies the service-specific steps. An empty stored token means logged out, so
 * update picks the label and actionPerformed picks login or logout from the same test. Login opens
 * a browser URL from the provider, waits for the token under progress and then stores it. Logout
 * asks for confirmation and stores null.
 */
package com.jetbrains.upsource.idea.authorization

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.client.ThirdPartyTokensHolder
import com.jetbrains.upsource.idea.client.UpsourceClient
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.SimpleTask
import com.jetbrains.upsource.idea.util.Util

abstract class ThirdPartyLoginOrLogoutAction<T>(private val provider: Provider<T>) : DumbAwareAction() {

  protected abstract val loginActionText: String
  protected abstract val logoutActionText: String

  /**
   * Reads the stored token for one server URL; callers treat an empty string as "not logged in".
   */
  protected abstract fun UpsourceGlobalSettings.getThirdPartyToken(upsourceUrl: String): String

  override fun update(e: AnActionEvent) {
    val project = PlatformDataKeys.PROJECT.getData(e.dataContext)
    // Hidden unless a project is open and the integration is available and not busy.
    e.presentation.isEnabledAndVisible = project != null && Util.isUpsourceIntegrationAvailableAndNotBusy(project)
    val upsourceUrl = if (project == null) null else UpsourceProjectSettings.getInstance(project)?.upsourceUrl
    val token = if (upsourceUrl == null) null else UpsourceGlobalSettings.getInstance().getThirdPartyToken(upsourceUrl)
    // A null URL or null token both fall through to the login text, as does an empty token.
    e.presentation.text = if (!token.isNullOrEmpty()) logoutActionText else loginActionText
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = PlatformDataKeys.PROJECT.getData(e.dataContext) ?: return
    val upsourceUrl = UpsourceProjectSettings.getInstance(project)?.upsourceUrl
    // An empty URL is rejected here because it would key the token lookup on no server.
    if (upsourceUrl == null || upsourceUrl.isEmpty()) return
    val settings = UpsourceGlobalSettings.getInstance()
    val token = settings.getThirdPartyToken(upsourceUrl)
    if (token.isEmpty()) {
      provider.performLogin(project, upsourceUrl)
    } else {
      provider.performLogout(project, upsourceUrl)
    }
  }

  /**
   * Holds the flow shared by all services; T is the service's authorization object, built from the
   * client per login attempt.
   */
  abstract class Provider<T> {

    fun performLogin(project: Project, upsourceUrl: String) {
      // The connector arrives through a callback; a null connector ends the attempt silently.
      AuthManager.getUpsourceConnector(project, Consumer { connector ->
        if (connector == null) return@Consumer
        val client = connector.getClient()
        val provider = client.createAuthorizationProvider()
        // A null provider means the server's client has no support for this service, which is only
        // logged at debug level.
        if (provider == null) {
          LOG.debug(authorizationProviderName + " authorization is not supported")
          return@Consumer
        }
        val errorConsumer = NotifyingThrowableConsumer(project, LOG)
        try {
          val url = provider.providerStartAuthorization(errorConsumer)
          // If starting authorization reported an error through the consumer, the browser is not
          // opened and no wait begins.
          if (errorConsumer.isConsumed) return@Consumer
          LOG.debug(authorizationProviderName + " authorization URL: " + url)
          BrowserUtil.open(url)
          // The token field carries the value from run to applyResults, so the token is only
          // stored after loading ends.
          Util.runUnderProgress(project, ProgressMode.DEAF, waitingForAuthorizationText, object : SimpleTask() {
            private var token: String? = null

            override fun run() {
              token = provider.providerLoadToken(errorConsumer)
            }

            override fun applyResults() {
              applyToken(upsourceUrl, token)
            }
          })
        } catch (t: Throwable) {
          // Any throw before the wait starts goes to the same notifying consumer as reported
          // errors.
          errorConsumer.consume(t)
        }
      }, true)
    }

    /**
     * Persists the token first, then pushes it into the live client so it takes effect without
     * reconnecting; with no manager for the URL only the settings change.
     */
    private fun applyToken(upsourceUrl: String, token: String?) {
      val settings = UpsourceGlobalSettings.getInstance()
      settings.setThirdPartyToken(upsourceUrl, token)
      val manager = AuthManager.getInstance(upsourceUrl)
      if (manager != null) {
        manager.compute<Any>(com.intellij.util.Function<UpsourceConnector, Any>{ upsourceConnector ->
          var tokenHolder: ThirdPartyTokensHolder? = null
          if (upsourceConnector != null) {
            val client = upsourceConnector.getClient()
            if (client != null) {
              tokenHolder = client.getThirdPartyTokensHolder()
            }
          }
          if (tokenHolder == null) {
            // Missing connector, client or holder leaves just the persisted value updated.
            return@Function null
          }
          tokenHolder.setToken(token)
          // Unit gives compute a non-null result when the holder was updated.
          Unit
        })
      }
    }

    fun performLogout(project: Project, upsourceUrl: String) {
      val result = Messages.showYesNoDialog(
        project,
        confirmLogoutMessage,
        confirmLogoutTitle,
        Messages.getQuestionIcon()
      )
      // Any answer other than YES leaves both stored and live tokens as they were.
      if (result == Messages.YES) {
        // Clears both the stored token and the live client's holder.
        applyToken(upsourceUrl, null)
      }
    }

    /**
     * A null result here is what makes performLogin stop early.
     */
    protected abstract fun UpsourceClient.createAuthorizationProvider(): T?
    protected abstract val authorizationProviderName: String
    protected abstract fun T.providerStartAuthorization(errorConsumer: Consumer<Throwable>): String
    protected abstract fun T.providerLoadToken(errorConsumer: Consumer<Throwable>): String?
    protected abstract val waitingForAuthorizationText: String
    protected abstract fun UpsourceGlobalSettings.setThirdPartyToken(upsourceUrl: String, token: String?)
    protected abstract fun ThirdPartyTokensHolder.setToken(token: String?)
    protected abstract val confirmLogoutMessage: String
    protected abstract val confirmLogoutTitle: String

    private companion object {
      private val LOG = Logger.getInstance(ThirdPartyLoginOrLogoutAction.Provider::class.java)
    }
  }
}
