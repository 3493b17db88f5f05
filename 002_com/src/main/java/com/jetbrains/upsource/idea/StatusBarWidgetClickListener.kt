/*
 * Mouse handler for the status bar widget. A press opens the popup menu, starts connecting or
 * opens the settings page, depending on the widget's state at the moment of the press.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.options.ShowSettingsUtil
import com.jetbrains.upsource.idea.authorization.AuthManager
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class StatusBarWidgetClickListener(private val widget: StatusBarConnectionIndicatorManager.MyStatusBarWidget,
                          private val manager: StatusBarConnectionIndicatorManager) : MouseAdapter() {

  override fun mousePressed(e: MouseEvent) {
    // A click acts according to the widget's current state. Any state not listed does nothing.
    when (widget.state) {
      // Both states open the same popup menu for the mouse event.
      StatusBarConnectionIndicatorManager.State.CONNECTED, StatusBarConnectionIndicatorManager.State.PROJECT_NOT_FOUND -> manager.showPopupMenu(e)

      StatusBarConnectionIndicatorManager.State.DISCONNECTED -> {
        val project = manager.myProject
        // When connecting succeeds and no project id is set yet, a scan for project ids is
        // scheduled.
        AuthManager.getUpsourceConnector(project, {
          // Settings are looked up again when the callback runs, not when the click happens.
          val upsourceProjectSettings = UpsourceProjectSettings.getInstance(manager.myProject)
          // Missing settings or an already set project id skip the scan, and so does a null
          // detector instance.
          if (upsourceProjectSettings != null && upsourceProjectSettings.projectId == null)
            UpsourceProjectIdsDetector.getInstance(manager.myProject)
              ?.scheduleProjectScanning(true)
        },true)
      }

      // Opens the Upsource project settings page so the user can configure the connection.
      StatusBarConnectionIndicatorManager.State.NOT_CONFIGURED ->
        ShowSettingsUtil
          .getInstance()
          .showSettingsDialog(manager.myProject, UpsourceBundle.message("upsource.project.configurable.display.name"))

      else -> { /* do nothing */
      }
    }
  }
}
