// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.extensions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Extensions are registered by the host under the point's name. */
public class ExtensionPointName<T> {
  private static final Map<String, List<Object>> ourExtensions = new ConcurrentHashMap<>();
  private final String myName;

  private ExtensionPointName(String name) { myName = name; }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  public static void registerExtension(String name, Object extension) {
    ourExtensions.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(extension);
  }

  @SuppressWarnings("unchecked")
  public T[] getExtensions() { return (T[])ourExtensions.getOrDefault(myName, List.of()).toArray(); }
}
