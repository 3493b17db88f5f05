/*
 * Lets a child component pass its mouse presses and releases upward, so the parent's own mouse
 * listeners handle clicks made over the child. Other mouse events stay with the child.
 */
package com.jetbrains.upsource.idea.feed

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

// Passes press and release events on to the parent of the source component
class ParentMouseEventForwarder: MouseAdapter() {
  override fun mousePressed(e: MouseEvent?) {
    val sourceComponent = e!!.source as Component
    sourceComponent.parent.dispatchEvent(e)
  }

  override fun mouseReleased(e: MouseEvent?) {
    // Releases go to the parent like presses, so the parent sees matching pairs; a component with
    // no parent throws.
    val sourceComponent = e!!.source as Component
    sourceComponent.parent.dispatchEvent(e)
  }
}
