/*
 * Action that opens a branch link, fixed when the action is built, in the browser through
 * BrowserUtil, with its description text taken from the bundle.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.upsource.idea.PureOpenInBrowserAction
import com.jetbrains.upsource.idea.UpsourceBundle

class OpenBranchInBrowserAction(
    private val branchLink: String
) : PureOpenInBrowserAction(
    UpsourceBundle.message("open-branch-in-browser-action.description")) {

  override fun actionPerformed(e: AnActionEvent) {
    BrowserUtil.open(branchLink)
  }
}
