// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.extensions;

/**
 * Two ids made from equal strings are unequal here; the platform hands out one interned instance
 * per string through getId.
 */
public class PluginId {
  private final String myIdString;

  public PluginId(String idString) { myIdString = idString; }

  public String getIdString() { return myIdString; }
}
