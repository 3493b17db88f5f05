/*
 * Updater bound to a search action; each update reloads and applies markup, passing the completion
 * callback along.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.jetbrains.upsource.idea.util.SimpleUpdaterWithoutParams

class MarkupUpdater(private val action: SearchTextFieldAction) : SimpleUpdaterWithoutParams(action, null) {

    override fun performUpdate(runAfter: Runnable) {
        action.reloadAndApplyMarkup(runAfter)
    }

}
