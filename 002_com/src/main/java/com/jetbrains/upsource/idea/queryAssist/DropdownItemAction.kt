/*
 * Menu action labelled with its item string; choosing it replaces the search field's text with
 * that same string.
 */
package com.jetbrains.upsource.idea.queryAssist

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class DropdownItemAction(private val item: String,
                         private val action: SearchTextFieldAction) : DumbAwareAction(item) {

    override fun actionPerformed(e: AnActionEvent) {
        action.text = item
    }

}
