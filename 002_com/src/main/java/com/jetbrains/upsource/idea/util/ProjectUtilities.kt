package com.jetbrains.upsource.idea.util

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.configuration.UpsourceGlobalSettings
import javax.swing.event.HyperlinkEvent

/**
 * Shows a warning whose hyperlink runs performLogin once clicked.
 */
internal fun notifyNoToken(project: Project, title: String, content: String, performLogin: () -> Unit) {
  Util.reportNotification(project, "Upsource: Third-party Synchronization", title, content, NotificationType.WARNING,
                          object : NotificationListener.Adapter() {
                            override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
                              // Expire first so the warning cannot trigger a second login from the
                              // same link.
                              notification.expire()
                              performLogin()
                            }
                          })
}

/**
 * An empty string counts as no token; the callback runs only then.
 */
internal fun checkNoToken(token: String, onNoToken: () -> Unit) {
  if (token.isEmpty()) onNoToken()
}

internal fun checkTokenExists(token: String, onTokenExists: () -> Unit) {
  if (token.isNotEmpty()) onTokenExists()
}

/**
 * Reads the token for upsourceUrl from the global settings and hands it to check, e.g.
 * checkNoToken or checkTokenExists.
 */
internal fun checkToken(upsourceUrl: String,
                        getToken: (UpsourceGlobalSettings, String) -> String,
                        check: (String) -> Unit) {
  val instance = UpsourceGlobalSettings.getInstance()
  check(getToken(instance, upsourceUrl))
}
