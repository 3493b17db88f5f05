/*
 * Shows an async progress icon only after a 2000 ms delay, so short operations never flash it,
 * while hiding takes effect at once; subclasses supply shouldShow.
 */
package com.jetbrains.upsource.idea.util

import com.intellij.openapi.util.Disposer
import com.intellij.util.SingleAlarm
import com.intellij.util.ui.AsyncProcessIcon

abstract class SmartProgressIcon(name: String) : AsyncProcessIcon(name) {

  /**
   * When the alarm fires, it re-reads shouldShow, so the icon stays hidden if work ended during
   * the delay.
   */
  private val progressShowingAlarm = SingleAlarm({ doUpdateProgressIndicator(false) }, 2000)

  init {
    Disposer.register(this, progressShowingAlarm)
    isVisible = false
  }

  protected abstract val shouldShow: Boolean

  fun update() {
    doUpdateProgressIndicator(true)
  }

  private fun doUpdateProgressIndicator(delayed: Boolean) {
    if (shouldShow && delayed) {
      progressShowingAlarm.request()
    }
    else {
      progressShowingAlarm.cancelAllRequests()
      isVisible = shouldShow
    }
  }
}
