/*
 * Plugs GitLab into the shared third-party login/logout action. It supplies the menu texts, the
 * dialog strings, and the calls that create a GitLab authorization provider, start authorization,
 * load the resulting token, and read or store that token. The class itself supplies the action
 * texts and reads the token. Its companion object is passed to the base constructor and carries
 * the provider-specific operations.
 */
package com.jetbrains.upsource.idea.authorization

import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.UpsourceBundle.message
import com.jetbrains.upsource.idea.client.GitlabAuthorizationProvider
import com.jetbrains.upsource.idea.client.ThirdPartyTokensHolder
import com.jetbrains.upsource.idea.client.UpsourceClient
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings

internal class GitlabLoginOrLogoutAction :
  ThirdPartyLoginOrLogoutAction<GitlabAuthorizationProvider>(GitlabLoginOrLogoutAction) {

  override val loginActionText: String = message("login-to-gitlab-action.text")
  override val logoutActionText: String = message("logout-from-gitlab-action.text")

  /**
   * Reads the stored GitLab token for the given Upsource server URL from the global settings.
   */
  override fun UpsourceGlobalSettings.getThirdPartyToken(upsourceUrl: String): String = getGitlabToken(upsourceUrl)

  companion object : Provider<GitlabAuthorizationProvider>() {
    override val authorizationProviderName: String = "GitLab"
    override val waitingForAuthorizationText: String = message("waiting-for-gitlab-authorization.text")
    override val confirmLogoutMessage: String = message("confirm-gitlab-logout.message")
    override val confirmLogoutTitle: String = message("confirm-gitlab-logout.title")

    // The nullable result is passed straight through from createGitlabAuthorizationProvider.
    override fun UpsourceClient.createAuthorizationProvider(): GitlabAuthorizationProvider? = createGitlabAuthorizationProvider()

    override fun GitlabAuthorizationProvider.providerStartAuthorization(errorConsumer: Consumer<Throwable>): String = startAuthorization(errorConsumer)

    override fun GitlabAuthorizationProvider.providerLoadToken(errorConsumer: Consumer<Throwable>): String? = loadToken(errorConsumer)

    // Passes a possibly null token through to the settings, keyed by the server URL.
    override fun UpsourceGlobalSettings.setThirdPartyToken(upsourceUrl: String, token: String?) {
      setGitlabToken(upsourceUrl, token)

    }
    override fun ThirdPartyTokensHolder.setToken(token: String?) {
      setGitLabToken(token)
    }


  }
}
