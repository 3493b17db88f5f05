/*
 * Opens a link in the browser when the action runs. Enablement needs a project, the base class's
 * integration check and the subclass's own project test. Performing the action passes the subclass
 * a callback that opens any link it supplies, and the subclass decides whether and when to call
 * it.
 */
package com.jetbrains.upsource.idea

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

abstract class OpenInBrowserAction protected constructor(description: String)
    : OpenInBrowserActionBase(description) {

    protected companion object {
        fun updateEnabled(
            e: AnActionEvent,
            isEnabled: (Project) -> Boolean
        ) {
            updateEnabled(e, isActionEnabled(e, isEnabled))
        }

        fun execute(
            e: AnActionEvent,
            executeSpecific: (Project) -> Unit
        ) {
            // The project is checked again here because update and actionPerformed are separate
            // events, so a missing project at perform time just does nothing.
            val project = e.project ?: return
            executeSpecific(project)
        }
    }

    override fun isEnabled(e: AnActionEvent): Boolean {
        return isActionEnabled(e) { isEnabled(e, it) }
    }

    protected abstract fun isEnabled(e: AnActionEvent, project: Project): Boolean

    override fun actionPerformed(e: AnActionEvent) {
        execute(e) { computeLink(e, it) { link -> BrowserUtil.open(link) } }
    }

    protected abstract fun computeLink(
        e: AnActionEvent,
        project: Project,
        consumeLink: (String) -> Unit
    )
}
