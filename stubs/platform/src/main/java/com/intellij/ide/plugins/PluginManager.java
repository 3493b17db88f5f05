// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public class PluginManager extends PluginManagerCore {
  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    for (IdeaPluginDescriptor descriptor : getLoadedPlugins()) {
      if (descriptor.getPluginId().equals(id)) return descriptor;
    }
    return null;
  }
}
