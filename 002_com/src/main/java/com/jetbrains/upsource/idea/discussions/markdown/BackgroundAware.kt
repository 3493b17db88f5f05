/*
 * Contract for objects asked to refresh their background on demand.
 */
package com.jetbrains.upsource.idea.discussions.markdown

interface BackgroundAware {
  fun updateBackground()
}
