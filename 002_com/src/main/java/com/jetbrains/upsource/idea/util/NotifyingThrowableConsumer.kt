/*
 * Turns a failure passed to consume into an IDE notification, with special handling for Upsource
 * request errors. An authentication error offers a link to change the user. A "project not found"
 * message for the configured project clears and reruns status bar scanning instead. Other request
 * errors pass a per-project throttle kept in project user data before reaching
 * Util.reportErrorNotification.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.Consumer
import com.jetbrains.upsource.idea.StatusBarConnectionIndicatorManager
import com.jetbrains.upsource.idea.UpsourceBundle
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.client.UpsourceRequestException
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import javax.swing.event.HyperlinkEvent

open class NotifyingThrowableConsumer(private val project: Project?, private val logger: Logger) : Consumer<Throwable> {
  /**
   * Set before any branching, so it reads true even when the notification is suppressed.
   */
  @Volatile
  var isConsumed: Boolean = false
    private set

  override fun consume(t: Throwable) {
    isConsumed = true
    if (t is UpsourceRequestException) {
      // Codes without a branch, and branches whose null checks fail, fall through to the
      // throttling step below.
      when (t.errorCode) {
        AUTHENTICATION_FAILED_ERROR_CODE -> {
          if (project != null) {
            val authManager = AuthManager.getInstance(project)
            if (authManager != null) {
              Util.reportNotification(project, "Upsource Request Error", UpsourceBundle.message("auth.failed.error"), NotificationType.ERROR, object : NotificationListener.Adapter() {
                protected override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
                  // Expiring first stops the same notification from being acted on twice.
                  notification.expire()
                  authManager.changeUser(project)
                }
              })
              logger.debug(t)
              return
            }
          }
        }

        UPSOURCE_NOT_READY_ERROR_CODE -> {
          if (project != null) {
            val message = Util.extractErrorMessage(t)
            if (message != null) {
              val settings = UpsourceProjectSettings.getInstance(project)
              if (settings != null) {
                val projectId = settings.projectId
                // Only an exact match for the configured project id returns early; other messages
                // with this code are throttled and reported.
                if (projectId != null && message == "2001: Project '$projectId' not found") {
                  Util.invokeLaterIfNeeded(Runnable {
                    StatusBarConnectionIndicatorManager.clearAndRunScanning(project, settings)
                  })
                  logger.debug(t)
                  return
                }
              }
            }
          }
        }
      }

      if (project != null) {
        // The holder is created on first error and shared by every consumer for the same project.
        var holder = project.getUserData(LAST_ERRORS_HOLDER_KEY)
        if (holder == null) {
          holder = ProjectLastErrorsHolder()
          project.putUserData(LAST_ERRORS_HOLDER_KEY, holder)
        }
        val errorMessage = t.message!!
        if (!holder.handleErrorMessage(errorMessage)) {
          logger.debug("Notification skipped", t)
          return
        }
      }
    }
    // Reached for non-Upsource throwables, for any throwable when project is null, and for request
    // errors that pass the throttle.
    Util.reportErrorNotification(project, "Upsource Request Error", t, logger)
  }

  private class ProjectLastErrorsHolder {
    /**
     * @return true if notification should be shown, false otherwise
     */
    fun handleErrorMessage(errorMessage: String): Boolean {
      synchronized(myLastErrors) {
        val currentTime = System.currentTimeMillis()
        val prevTime = myLastErrors[errorMessage]
        // A repeat inside 5000 ms does not refresh the stored time, so a message arriving every
        // 3000 ms is shown at 0, 6000 and 12000.
        if (prevTime == null || currentTime - prevTime > 5000L) {
          myLastErrors.put(errorMessage, currentTime)

          // After each insert, the entry with the earliest time is evicted once the map exceeds 40
          // entries.
          if (myLastErrors.size > 40) {
            val oldestEntry = myLastErrors.entries.minByOrNull { it.value }
            if (oldestEntry != null) {
              myLastErrors.remove(oldestEntry.key)
            }
          }

          return true
        }
        return false
      }
    }

    /**
     * Maps message text to when it was last shown; it also serves as the lock.
     */
    private val myLastErrors = HashMap<String, Long>()
  }

  private companion object {
    private const val AUTHENTICATION_FAILED_ERROR_CODE = 104
    private const val UPSOURCE_NOT_READY_ERROR_CODE = 2001

    private val LAST_ERRORS_HOLDER_KEY = Key.create<ProjectLastErrorsHolder>("UPSOURCE_PROJECT_LAST_ERROR_NOTIFICATIONS_HOLDER")
  }
}
