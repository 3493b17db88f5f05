/*
 * Popup listener that saves the revision discussions popup's screen position per project in
 * PropertiesComponent when the popup closes.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

class SavePopupLocationListener(
  private val popup: JBPopup,
  private val project: Project,
) : JBPopupListener.Adapter() {
  override fun onClosed(event: LightweightWindowEvent) {
    // The position is saved only while the popup is still visible and not disposed; otherwise the
    // stored position is kept.
    if (!popup.isDisposed && popup.isVisible) {
      // Read once, so X and Y come from the same Point.
      val location = popup.locationOnScreen

      // -1 is passed as the default value to setValue.
      PropertiesComponent.getInstance(project).setValue("UPSOURCE_REVISION_DISCUSSIONS_POPUP_X", location.x, -1)
      // X and Y are stored under separate project-level keys.
      PropertiesComponent.getInstance(project).setValue("UPSOURCE_REVISION_DISCUSSIONS_POPUP_Y", location.y, -1)
    }
  }
}
