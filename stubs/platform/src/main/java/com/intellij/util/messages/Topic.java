// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> myListenerClass;

  /**
   * The display name is dropped here; the platform's Topic keeps it and returns it as its display
   * name.
   */
  public Topic(String displayName, Class<L> listenerClass) { myListenerClass = listenerClass; }

  public Class<L> getListenerClass() { return myListenerClass; }
}
