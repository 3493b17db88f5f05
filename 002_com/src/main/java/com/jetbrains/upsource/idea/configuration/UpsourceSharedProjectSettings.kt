/*
 * Persists a shared server URL for a project in upsource.xml through the platform's
 * state-component mechanism, and each loaded state is also handed to the per-project settings
 * through Util.invokeLater.
 */
package com.jetbrains.upsource.idea.configuration

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.jetbrains.upsource.idea.util.Util

@com.intellij.openapi.components.State(
    name = "UpsourceSharedProjectSettings",
    storages = [Storage(file = "upsource.xml")]
)
class UpsourceSharedProjectSettings(
    private val project: Project
): PersistentStateComponent<UpsourceSharedProjectSettings.State> {

    /**
     * Stays null until loadState runs, which is what isDefined reports.
     */
    var currentState: State? = null

    val isDefined: Boolean get() = currentState != null

    /**
     * With no loaded state, a fresh State with an empty URL is returned.
     */
    override fun getState(): State = currentState ?: State()

    override fun loadState(state: State) {
        currentState = state

        // Push the shared URL into the per-project settings
        Util.invokeLater {
            // The update is skipped when the project service lookup yields null.
            UpsourceProjectSettings.getInstance(project)?.update(state.upsourceUrl)
        }
    }

    data class State(var upsourceUrl: String = "")

    companion object {
        fun getInstance(project: Project): UpsourceSharedProjectSettings? =
            Util.getProjectService(project, UpsourceSharedProjectSettings::class.java)
    }
}
