/*
 * Keeps one IDE-wide on/off flag for showing discussion markers, stored in PropertiesComponent
 * under a fixed key and read as true when it has never been set. The toggle action reads that
 * flag; when the user changes it, the action writes the new value and then, for each open project,
 * refreshes line markers in all editors and fires the toggle event.
 */
package com.jetbrains.upsource.idea.discussions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.upsource.idea.events.ToggleShowDiscussionMarkersGloballyEventDescriptor
import com.jetbrains.upsource.idea.events.UpsourceEventsManager

class ToggleShowDiscussionMarkersGloballyAction : ToggleAction(), DumbAware {

  override fun isSelected(e: AnActionEvent): Boolean = isSelected

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // An unchanged state returns early, so re-selecting the current value does not refresh every
    // editor in every open project.
    if (isSelected != state) {
      isSelected = state

      for (project in ProjectManager.getInstance().openProjects) {
        EditorDiscussionsBarProvider.getInstance(project).updateLineMarkersInAllEditors()
        UpsourceEventsManager.getInstance(project)?.fireEvent(ToggleShowDiscussionMarkersGloballyEventDescriptor, null)
      }
    }
  }

  companion object {
    private const val SHOW_UPSOURCE_DISCUSSION_MARKERS_PROPERTY = "SHOW_UPSOURCE_DISCUSSION_MARKERS"

    var isSelected: Boolean
      get() = PropertiesComponent.getInstance().getBoolean(SHOW_UPSOURCE_DISCUSSION_MARKERS_PROPERTY, true)
      private set(value) {
        PropertiesComponent.getInstance().setValue(SHOW_UPSOURCE_DISCUSSION_MARKERS_PROPERTY, value.toString())
      }
  }
}
