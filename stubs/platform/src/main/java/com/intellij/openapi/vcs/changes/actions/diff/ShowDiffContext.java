// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.actions.diff;

import com.intellij.diff.DiffDialogHints;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vcs.changes.Change;
import java.util.HashMap;
import java.util.Map;

public class ShowDiffContext {
  private final Map<Change, Map<Key<?>, Object>> myChangeContext = new HashMap<>();
  private final DiffDialogHints myHints;

  public ShowDiffContext(DiffDialogHints hints) { myHints = hints; }

  public DiffDialogHints getDialogHints() { return myHints; }

  public Map<Key<?>, Object> getChangeContext(Change change) { return myChangeContext.getOrDefault(change, Map.of()); }

  public <T> void putChangeContext(Change change, Key<T> key, T value) {
    myChangeContext.computeIfAbsent(change, c -> new HashMap<>()).put(key, value);
  }
}
