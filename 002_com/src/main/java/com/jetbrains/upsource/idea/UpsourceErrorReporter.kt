/*
 * Routes plugin errors to the IDE's issue reporter, showing them in release builds.
 */
package com.jetbrains.upsource.idea

import com.intellij.diagnostic.ITNReporter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent

class UpsourceErrorReporter : ITNReporter() {

  override fun showErrorInRelease(event: IdeaLoggingEvent): Boolean {
    return true
  }
}
