/*
 * Background task that loads the current user's login in run and passes it to the status bar
 * widget in applyResults.
 */
package com.jetbrains.upsource.idea

import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.util.SimpleTask

internal class LoadCurrentUserLoginTask(private val connector: UpsourceConnector,
                     private val widget: StatusBarConnectionIndicatorManager.MyStatusBarWidget) : SimpleTask() {

  /**
   * Written on the background thread in run and read later in applyResults.
   */
  private var login: String? = null

  /**
   * Errors reach an empty handler and are not reported here.
   */
  override fun run() {
    // Stays null when no user info comes back, and updateWidget then receives a null login.
    login = connector.getCurrentUserInfo { }?.login
  }

  override fun applyResults() {
    val login1 = login
    widget.updateWidget(login1, false)
  }
}
