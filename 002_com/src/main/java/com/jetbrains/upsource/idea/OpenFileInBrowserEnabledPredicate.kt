/*
 * Each call passes the same stored event together with the given project, so one event can be
 * checked against many projects.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * Adapts the captured event into a per-project predicate for
 * OpenFileInBrowserAction.isActionEnabled.
 */
internal class OpenFileInBrowserEnabledPredicate(private val e: AnActionEvent) : (Project) -> Boolean {
    override fun invoke(project: Project): Boolean {
        return OpenFileInBrowserAction.isActionEnabled(e, project)
    }
}
