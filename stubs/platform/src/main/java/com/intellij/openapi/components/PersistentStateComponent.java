// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
