/*
 * Popup listing every project on the server by name. loadData fetches the full id-to-name map and
 * orders it by id. Choosing an entry stores its id as the chosen project in the project settings;
 * when the id has no root url yet, the manager first asks for one.
 */
package com.jetbrains.upsource.idea

import com.jetbrains.upsource.idea.client.UpsourceConnector
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings
import com.jetbrains.upsource.idea.util.ListPopupWithProgress
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer

class FullProjectsListPopup(popupTitle: String,
                                private val connector: UpsourceConnector,
                                private val manager: StatusBarConnectionIndicatorManager) : ListPopupWithProgress<Pair<String, String>>(
  popupTitle, 15, 170, false) {

  /**
   * The filter is not used; the full list is loaded every time.
   */
  override fun loadData(filter: String): List<Pair<String, String>> {
    // Load errors go to a NotifyingThrowableConsumer built for the manager's project with the
    // manager's LOG.
    val projectId2Name = connector.loadAllProjectNames(
      NotifyingThrowableConsumer(manager.myProject, StatusBarConnectionIndicatorManager.LOG))
    // Sorted by project id and shown by name. For example, ids b and a become (a, nameA), (b,
    // nameB).
    return projectId2Name.keys.sorted().map { Pair(it, projectId2Name[it]!!) }
  }

  override fun onItemChosen(selectedValue: Pair<String, String>) {
    super.onItemChosen(selectedValue)
    val projectId = selectedValue.first
    val project = manager.myProject
    val projectSettings = UpsourceProjectSettings.getInstance(project)
    // Without project settings for this project, the choice is dropped.
    if (projectSettings != null) {
      val state = projectSettings.state
      // Assumes the stored state always holds this map.
      val projectId2RootUrl = state.projectId2RootUrl!!
      // A project with no root url mapping is chosen only if editPathMapping returns true. A
      // cancelled edit keeps the previous choice.
      if (projectId2RootUrl.containsKey(projectId) || manager.editPathMapping(projectId, false)) {
        state.chosenProjectId = projectId
        // Loading the changed state back in applies the new chosen project id.
        projectSettings.loadState(state)
      }
    }
  }

  /**
   * The row shows the name, while the chosen value still carries the id.
   */
  override fun getPresentationString(value: Pair<String, String>): String = value.second
}
