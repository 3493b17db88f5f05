// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import standin.host.Descriptor;

import java.net.URL;
import java.util.List;

/** The host reports its Java support and the plug-in of the classpath's META-INF/plugin.xml as loaded, enabled plug-ins. */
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
  private static IdeaPluginDescriptor ourPlugin;

  /**
   * Only two descriptors are returned here: a Java plug-in fixed at version 1.0 and the
   * classpath's own plug-in, while the IDE's returns every plug-in it has loaded.
   */
  public static List<IdeaPluginDescriptor> getLoadedPlugins() { return List.of(JAVA, plugin()); }

  /** The plug-in's id for a class that comes from where its META-INF/plugin.xml comes from, else null. */
  public static PluginId getPluginByClassName(String className) {
    ClassLoader loader = PluginManagerCore.class.getClassLoader();
    String descriptor = loader.getResource("META-INF/plugin.xml").toString();
    URL aClass = loader.getResource(className.replace('.', '/') + ".class");
    return aClass != null && aClass.toString().startsWith(descriptor.substring(0, descriptor.lastIndexOf("META-INF/"))) ? plugin().getPluginId() : null;
  }

  private static synchronized IdeaPluginDescriptor plugin() {
    try {
      if (ourPlugin == null) ourPlugin = new Descriptor();
      return ourPlugin;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
