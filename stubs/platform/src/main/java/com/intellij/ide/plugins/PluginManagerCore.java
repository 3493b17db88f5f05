// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.List;

/** The host reports its Java support as a loaded, enabled plug-in. */
public class PluginManagerCore {
  private static final IdeaPluginDescriptor JAVA = new IdeaPluginDescriptor() {
    private final PluginId myId = new PluginId("com.intellij.java");

    @Override
    public PluginId getPluginId() { return myId; }

    @Override
    public String getVersion() { return "1.0"; }

    @Override
    public boolean isEnabled() { return true; }
  };

  public static List<IdeaPluginDescriptor> getLoadedPlugins() { return List.of(JAVA); }

  public static PluginId getPluginByClassName(String className) { return null; }
}
