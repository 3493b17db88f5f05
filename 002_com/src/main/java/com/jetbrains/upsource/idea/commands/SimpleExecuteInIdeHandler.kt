/*
 * Turns a single handle() call into the handler's one-entry action list, labelled by
 * getActionText, which is empty unless a subclass overrides it.
 */
package com.jetbrains.upsource.idea.commands

import kotlin.Pair

abstract class SimpleExecuteInIdeHandler : ExecuteInIdeHandler {
  abstract fun handle()

  override fun getActions(): List<Pair<Function0<Unit>, String>> {
    return listOf(Pair({ handle() }, getActionText()))
  }

  open fun getActionText(): String {
    return ""
  }

  override fun suggestToOpenInBrowser(): Boolean {
    return super.suggestToOpenInBrowser()
  }
}
