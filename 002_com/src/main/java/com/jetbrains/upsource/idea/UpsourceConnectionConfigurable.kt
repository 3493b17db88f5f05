/*
 * Project settings page for the Upsource server URL and the option to share settings. reset loads
 * the form, isModified compares it with stored settings, and apply saves it. URL text is trimmed
 * and gets an https scheme when none is typed. The test-connection button builds a URI and asks
 * AuthManager for a connector. If that fails, it retries with up to two parent paths before
 * reporting. On success, the field is replaced with the URL that worked.
 */
package com.jetbrains.upsource.idea

import com.intellij.CommonBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceClientsManager
import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.configuration.UpsourceSharedProjectSettings
import com.jetbrains.upsource.idea.util.DialogShowingThrowableConsumer
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer
import com.jetbrains.upsource.idea.util.ProgressMode
import com.jetbrains.upsource.idea.util.Util
import java.net.URI
import java.net.URISyntaxException
import javax.net.ssl.SSLException
import javax.swing.JComponent

class UpsourceConnectionConfigurable(private val project: Project) : SearchableConfigurable {
  private var isDisposed: Boolean = false
  private val form: UpsourceConnectionConfigurableForm = UpsourceConnectionConfigurableForm()

  private val settings: UpsourceProjectSettings?
    get() = UpsourceProjectSettings.getInstance(project)

  private val sharedSettings: UpsourceSharedProjectSettings?
    get() = UpsourceSharedProjectSettings.getInstance(project)

  /**
   * Error handler for the first connection attempt: a throwable whose direct cause is an
   * SSLException gets a protocol hint with that cause's message, and anything else goes to the
   * base dialog handling.
   */
  inner class MyErrorConsumer(private val retry: Runnable) : DialogShowingThrowableConsumer(form.panel, CommonBundle.getErrorTitle(), LOG, true) {
    var isRetried: Boolean = false

    override fun handleThrowable(t: Throwable) {
      val cause = t.cause
      if (cause is SSLException) {
        Messages.showErrorDialog(form.panel, UpsourceBundle.message("test.connection.check.protocol.error") + "\n\n" + Util.getErrorMessageForThrowable(cause))
      } else {
        super.handleThrowable(t)
      }
    }
  }

  init {
    form.testConnectionButton!!.addActionListener { testConnection() }
  }

  private fun testConnection() {
    var serverUrl = serverUrlWithProtocol
    if (serverUrl.isEmpty()) {
      Messages.showErrorDialog(form.panel, "Please specify URL")
      return
    }
    // The trailing slash makes every path end in "/", so doTestConnection's resolve("..") climbs
    // exactly one segment per retry.
    if (!serverUrl.endsWith("/")) {
      serverUrl = serverUrl + "/"
    }

    var uri: URI? = null
    try {
      uri = URI(serverUrl)
    } catch (e: URISyntaxException) {
      // uri stays null and is reported as incorrect below
    }

    if (uri == null) {
      Messages.showErrorDialog(form.panel, "Incorrect URL specified")
      return
    }

    // The callback first shows any errors gathered by the consumer. It reports success and
    // rewrites the field only when a URI came back.
    val errorConsumer = MyErrorConsumer(Runnable { testConnection() })

    doTestConnection(uri, { uri ->
      errorConsumer.showDialog()
      if (!errorConsumer.isRetried && uri != null) {
        Messages.showInfoMessage(form.panel, "The connection is successfully established", UpsourceBundle.message("test.connection.dialog.title"))
        form.serverUrlField.text = uri.toString()
      }
    }, 0, errorConsumer)
  }

  /**
   * index counts how many parent paths have been tried. Only the first call reports errors through
   * the dialog consumer, and retries only log them.
   */
  private fun doTestConnection(uri: URI, callback: (URI?) -> Unit, index: Int, errorConsumer: Consumer<Throwable>) {
    val authManager = AuthManager(uri, UpsourceClientsManager.getTestConnectionInstance())
    authManager.doGetUpsourceConnector(project, { connector ->
      Disposer.dispose(authManager)

      if (connector == null) {
        //Retry with up to two parent paths of the URL
        if (index < 2 && uri.path != null && !uri.path.isEmpty()) {
          val parent = (if (uri.path.endsWith("/")) uri.resolve("..") else uri.resolve("."))
          doTestConnection(parent, callback, index + 1, LoggingThrowableConsumer(LOG))
          return@doGetUpsourceConnector
        }
        callback(null)
      } else {
        callback(uri)
      }
    }, ProgressMode.Modal(form.panel), true, errorConsumer)
  }

  override fun getDisplayName(): String {
    return UpsourceBundle.message("upsource.project.configurable.display.name")
  }

  override fun getHelpTopic(): String? {
    return null
  }

  override fun createComponent(): JComponent? {
    isDisposed = false
    return form.panel
  }

  override fun isModified(): Boolean {
    val upsourceSettings = settings
    val upsourceSharedSettings = sharedSettings
    return upsourceSharedSettings == null || upsourceSharedSettings.isDefined != form.shareCheckBox.isSelected || upsourceSettings?.upsourceUrl != serverUrlWithProtocol
  }

  @Throws(ConfigurationException::class)
  override fun apply() {
    val settings = settings
    // With no project settings, apply saves nothing.
    settings?.update(serverUrlWithProtocol, sharedSettings, form.shareCheckBox.isSelected)
  }

  private val serverUrlWithProtocol: String
    get() {
      var serverUrl = serverUrl
      if (serverUrl.isNotEmpty() && !serverUrl.contains("://")) {
        serverUrl = "https://" + serverUrl
      }
      return serverUrl
    }

  private val serverUrl: String
    get() {
      val url = form.serverUrlField.text
      return url.trim()
    }

  override fun reset() {
    // Without shared settings, the share box starts unchecked.
    form.shareCheckBox.isSelected = sharedSettings?.isDefined ?: false
    val settings = settings
    form.serverUrlField.text = settings?.upsourceUrl
  }

  override fun disposeUIResources() {
    isDisposed = true
  }

  override fun getId(): String {
    return "upsource.project.settings"
  }

  override fun enableSearch(option: String): Runnable? {
    return null
  }

  private companion object {
    private val LOG = Logger.getInstance(UpsourceConnectionConfigurable::class.java)
  }
}
