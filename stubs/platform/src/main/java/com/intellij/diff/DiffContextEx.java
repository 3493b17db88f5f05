// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff;

public interface DiffContextEx extends DiffContext {
  void showProgressBar(boolean enabled);
}
