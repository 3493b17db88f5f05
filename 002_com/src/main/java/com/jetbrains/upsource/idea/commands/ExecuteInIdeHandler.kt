package com.jetbrains.upsource.idea.commands

/**
 * Each action pairs the code to run with its label.
 */
interface ExecuteInIdeHandler {
  fun getActions(): List<Pair<() -> Unit, String>>

  /**
   * Indicates whether opening in the browser should be suggested.
   */
  fun suggestToOpenInBrowser(): Boolean = false
}
