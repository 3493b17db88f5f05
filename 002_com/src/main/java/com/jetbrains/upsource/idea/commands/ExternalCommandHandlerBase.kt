/*
 * Handles GET requests under the "upsource" REST service name that ask the IDE to run a command.
 * The query string is flattened to one value per key, built into a Command by CommandsBuilder and
 * validated. Bad input ends in an IncorrectParamsException and the error byte payload; anything
 * else gets the success payload, which subclasses write through sendResponse. Without a token
 * parameter, the command waits on the UI thread for a yes/no confirmation, and isEnabled stays
 * false while it waits. With a token, the token must resolve to the same user as the project's
 * signed-in client before the command is scheduled.
 */
package com.jetbrains.upsource.idea.commands

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.authorization.ProxySettingsAwareHttpSupportProvider
import com.jetbrains.upsource.idea.client.UpsourceAccessToken
import com.jetbrains.upsource.idea.client.UpsourceAuthorizationProvider
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.Util
import com.jetbrains.upsource.idea.util.createAuthorizationProvider
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.URI
import org.jetbrains.ide.RestService

abstract class ExternalCommandHandlerBase : RestService() {

  companion object {
    private val LOG = Logger.getInstance(ExternalCommandHandlerBase::class.java)

    // 2x2 GIF image
    private val SUCCESS_RESPONSE =
      byteArrayOf(
          71, 73, 70, 56, 57, 97, 2, 0, 2, 0, (-128).toByte(), -1, 0, -1, -1, -1, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2,
          68, 1, 0, 59
      )

    // 1x1 GIF image
    private val ERROR_RESPONSE =
      byteArrayOf(
        71, 73, 70, 56, 57, 97, 1, 0, 1, 0, (-128).toByte(), -1, 0, -1, -1, -1, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0,
        0, 2, 2, 68, 1, 0, 59
      )
  }

  /**
   * Volatile so that a write made inside the invokeLater callback is seen by checkIfAccessible on
   * whichever thread calls it.
   */
  @Volatile
  private var isEnabled = true // disabled while the confirmation dialog is shown

  override fun getServiceName(): String {
    return "upsource"
  }

  override fun isMethodSupported(method: HttpMethod): Boolean {
    return method === HttpMethod.GET
  }

  override fun execute(
    urlDecoder: QueryStringDecoder,
    request: FullHttpRequest,
    context: ChannelHandlerContext
  ): String? {
    val params = HashMap<String, String>()

    val uri = urlDecoder.parameters()

    RestService.LOG.debug("Handling external command request: $uri")

    // Keeps only the last value of a repeated parameter, so ?a=1&a=2 yields a=2; keys with an
    // empty value list are dropped.
    for ((key, value) in uri.entries) {
      if (!value.isEmpty()) {
        params[key] = value[value.size - 1]
      }
    }

    // Only IncorrectParamsException is turned into the error payload; any other exception
    // propagates without a response being written here.
    try {
      execute(params)
    } catch (e: IncorrectParamsException) {
      RestService.LOG.debug(e)
      sendResponse(request, context, ERROR_RESPONSE)
      return null
    }

    // Success is sent as soon as the command is scheduled, before any dialog is answered or the
    // command finishes.
    sendResponse(request, context, SUCCESS_RESPONSE)

    return null
  }

  override fun isHostTrusted(request: FullHttpRequest): Boolean {
    return true
  }

  protected abstract fun sendResponse(request: FullHttpRequest, context: ChannelHandlerContext, data: ByteArray)

  @Throws(IncorrectParamsException::class)
  private fun execute(params: Map<String, String>) {
    RestService.LOG.debug("Building external command: $params")

    // Building and validation happen before the token is examined, so they apply the same way to
    // both branches below.
    val command = CommandsBuilder(null, params).build()
    command.validateExecutionInIde()

    val token = params["token"]
    if (token == null) {
      Util.invokeLater {
        // Set inside the callback so it covers only the time the modal dialog is open; the finally
        // restores it even if the dialog or command throws.
        isEnabled = false
        try {
          val result =
              Messages.showYesNoDialog(
                  UpsourceBundle.message("upsource.external.command.warning"),
                  UpsourceBundle.message("title"), Messages.getWarningIcon()
              )
          if (result == Messages.YES) {
            doExecute(command)
          }

        } finally {
          isEnabled = true
        }
      }

    } else {
      // A rejected token is reported as UNKNOWN_COMMAND with empty text, so the caller cannot tell
      // it apart from a bad command.
      if (!checkToken(command, token)) {
        LOG.debug("Incorrect token")
        throw IncorrectParamsException(IncorrectParamsErrorType.UNKNOWN_COMMAND, "")
      }

      Util.invokeLater {doExecute(command)}
    }
  }

  private fun doExecute(command: Command) {
    // With at least one action, runs the first and focuses the command's project window; with
    // none, shows the problem text or a default error.
    command.getExecuteInIdeHandler({ handler, problem ->
      val actions = handler?.getActions() ?: emptyList()
      RestService.LOG.debug("External command finished: " + actions.size)

      if (!actions.isEmpty()) {
        actions.first().first.invoke()
        command.project?.let { ProjectUtil.focusProjectWindow(it, true) }
      } else {
        val message = problem ?: UpsourceBundle.message("cannot.execute.external.command.error")
        Messages.showErrorDialog(command.project, message, "Upsource External Command")
      }
    }, true)

  }

  /**
   * Returns true only when the token, used as an access token, loads the same user ID as the
   * project's current authenticated client; any missing setting, client or provider, or a thrown
   * error, gives false.
   */
  private fun checkToken(command: Command, token: String): Boolean {
    val project = command.project ?: return false
    val upsourceUrl = UpsourceProjectSettings.getInstance(project)?.upsourceUrl ?: return false
    if (upsourceUrl.isEmpty() || token.isEmpty()) return false
    val authManager = AuthManager.getInstance(project) ?: return false

    val client = authManager.compute { federator -> federator?.client } ?: return false
    val clientFactory = client.clientFactory ?: return false
    val userId = client.loadCurrentUserId(LoggingThrowableConsumer(LOG)) ?: return false

    var authProvider: UpsourceAuthorizationProvider? = null
    try {
      // Tries the proxy-aware provider first and falls back to the client factory's own provider
      // when that yields null.
      authProvider = createAuthorizationProvider(
          clientFactory, URI(upsourceUrl),
          ProxySettingsAwareHttpSupportProvider.getInstance()
      )
      if (authProvider == null) {
        authProvider = clientFactory.createAuthorizationProvider(URI(upsourceUrl))
      }

      authProvider ?: return false
    } catch (t: Throwable) {
      LOG.debug(t)
      return false
    }

    // Wraps the raw token as an access token that never reports itself as about to expire.
    object : UpsourceAccessToken() {
      override fun encode(): String {
        return token
      }

      override fun isAboutToExpire(): Boolean {
        return false
      }

      override fun toString(): String {
        return token
      }
    }.let {
      val clientFromToken = authProvider.buildClient(it, LoggingThrowableConsumer(LOG)) ?: return false
      val userIdFromToken = clientFromToken.loadCurrentUserId(LoggingThrowableConsumer(LOG))

      // userId is non-null here, so a null userIdFromToken also fails this check.
      if (userId != userIdFromToken) {
        LOG.debug("User IDs are different: $userId $userIdFromToken")
        return false
      }

      return true
    }
  }

  /**
   * Accessible only while no confirmation dialog is open and at least one open project has an
   * AuthManager with a non-null federator.
   */
  protected fun checkIfAccessible(): Boolean {
    if (!isEnabled) return false

    return ProjectManager.getInstance().openProjects.any {
      AuthManager.getInstance(it)?.compute { federator -> federator != null } ?: false
    }
  }
}
