/*
 * Adds the stack-trace analysis action while actions are configured, but only when the plugin with
 * id com.intellij.java is loaded and enabled.
 */
package com.jetbrains.upsource.idea

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.jetbrains.upsource.idea.util.addAnalyzeStacktraceWithUpsourceAction

class UpsourceActionConfigurationCustomizer : ActionConfigurationCustomizer {

  override fun customize(actionManager: ActionManager) {
    val descriptor = PluginManagerCore.getLoadedPlugins()
      .find { it.pluginId.idString == "com.intellij.java" }
    // A plugin that is loaded but disabled counts as absent, so the action is not added.
    if (descriptor != null && descriptor.isEnabled) {
      actionManager.addAnalyzeStacktraceWithUpsourceAction()
    }
  }
}
