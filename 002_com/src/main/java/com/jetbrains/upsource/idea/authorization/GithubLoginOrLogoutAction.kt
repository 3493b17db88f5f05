/*
 * Adapts the shared third-party login/logout action to GitHub by filling each hook with a
 * GitHub-specific call or bundle text. The class reads the stored token for an Upsource URL and
 * supplies the menu texts. Its companion is handed to the base constructor. It creates the
 * provider from an UpsourceClient, starts authorization, loads the token, and writes the token to
 * global settings and the tokens holder.
 */
package com.jetbrains.upsource.idea.authorization

import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.client.GithubAuthorizationProvider
import com.jetbrains.upsource.idea.client.ThirdPartyTokensHolder
import com.jetbrains.upsource.idea.client.UpsourceClient
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings

class GithubLoginOrLogoutAction : ThirdPartyLoginOrLogoutAction<GithubAuthorizationProvider>(Companion) {
  /**
   * Tokens are looked up per Upsource URL, so each server keeps its own GitHub token.
   */
  override fun UpsourceGlobalSettings.getThirdPartyToken(upsourceUrl: String): String = getGithubToken(upsourceUrl)

  override val loginActionText: String = UpsourceBundle.message("login.to.github.action.text")
  override val logoutActionText: String = UpsourceBundle.message("logout.from.github.action.text")

  companion object : Provider<GithubAuthorizationProvider>() {

    override fun UpsourceClient.createAuthorizationProvider() = this.createGithubAuthorizationProvider()

    // A plain literal, unlike the other texts, which come from UpsourceBundle.
    override val authorizationProviderName: String = "GitHub"
    override fun GithubAuthorizationProvider.providerStartAuthorization(errorConsumer: Consumer<Throwable>): String =
        startAuthorization(errorConsumer)

    override fun GithubAuthorizationProvider.providerLoadToken(errorConsumer: Consumer<Throwable>): String? =
        loadToken(errorConsumer)

    override val waitingForAuthorizationText: String = UpsourceBundle.message("waiting.for.github.authorization.progress")

    // The nullable token is passed straight through to setGithubToken, keyed by this server's URL.
    override fun UpsourceGlobalSettings.setThirdPartyToken(upsourceUrl: String, token: String?) {
      setGithubToken(upsourceUrl, token)
    }

    // Takes the same nullable token as above, but this holder method takes no Upsource URL.
    override fun ThirdPartyTokensHolder.setToken(token: String?) {
      setGitHubToken(token)
    }

    override val confirmLogoutMessage: String = UpsourceBundle.message("confirm.github.logout.message")

    override val confirmLogoutTitle: String = UpsourceBundle.message("confirm.github.logout.title")
  }
}
