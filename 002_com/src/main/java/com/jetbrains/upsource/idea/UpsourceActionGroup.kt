/*
 * Shows and enables the group only for a project whose settings hold a non-empty upsourceUrl;
 * DumbAware lets update run during indexing too.
 */
package com.jetbrains.upsource.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings

class UpsourceActionGroup() : DefaultActionGroup(), DumbAware {

  override fun update(e: AnActionEvent) {
    // Stays false when the event has no project, which hides the group.
    var enabled = false
    val project = PlatformDataKeys.PROJECT.getData(e.dataContext) as Project?
    if (project != null) {
      val settings = UpsourceProjectSettings.getInstance(project)
      // Null settings or an empty URL both hide the group.
      enabled = settings != null && !settings.upsourceUrl.isEmpty()
    }
    e.presentation.setEnabledAndVisible(enabled)
  }
}
