// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Collections;
import java.util.List;

/** No plug-in descriptors are loaded yet. */
public class PluginManagerCore {
  public static List<IdeaPluginDescriptor> getLoadedPlugins() { return Collections.emptyList(); }

  public static PluginId getPluginByClassName(String className) { return null; }
}
