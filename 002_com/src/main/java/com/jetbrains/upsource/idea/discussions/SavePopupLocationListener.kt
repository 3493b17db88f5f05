package com.jetbrains.upsource.idea.discussions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import java.awt.Point
import java.awt.event.HierarchyBoundsAdapter
import java.awt.event.HierarchyEvent

class SavePopupLocationListener(
  private val popup: JBPopup,
  private val project: Project,
) : JBPopupListener.Adapter() {
  // onClosed comes after the popup is hidden and disposed, so the position is taken while it is shown.
  private var location: Point? = if (!popup.isDisposed && popup.isVisible) popup.locationOnScreen else null

  init {
    popup.content.addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
      override fun ancestorMoved(e: HierarchyEvent) {
        if (!popup.isDisposed && popup.isVisible) location = popup.locationOnScreen
      }
    })
  }

  override fun onClosed(event: LightweightWindowEvent) {
    // The position is saved only when it was taken while the popup was visible and not disposed;
    // otherwise the stored position is kept.
    val location = location
    if (location != null) {
      // -1 is passed as the default value to setValue.
      PropertiesComponent.getInstance(project).setValue("UPSOURCE_REVISION_DISCUSSIONS_POPUP_X", location.x, -1)
      PropertiesComponent.getInstance(project).setValue("UPSOURCE_REVISION_DISCUSSIONS_POPUP_Y", location.y, -1)
    }
  }
}
