// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  String getVersion();

  boolean isEnabled();
}
