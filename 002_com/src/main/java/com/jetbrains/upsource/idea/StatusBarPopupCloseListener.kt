/*
 * When the status bar popup closes, this clears the widget's popup reference and then refreshes
 * the widget. Doing it in that order means the refresh runs with the popup already null.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

class StatusBarPopupCloseListener(private val myManager: StatusBarConnectionIndicatorManager) : JBPopupListener.Adapter() {

  /**
   * Assumes the manager's widget is set while a popup is open; a null widget throws here.
   */
  override fun onClosed(event: LightweightWindowEvent) {
    myManager.widget!!.popup = null
    myManager.widget!!.updateWidget()
  }
}
