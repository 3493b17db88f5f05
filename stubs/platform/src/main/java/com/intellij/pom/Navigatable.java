// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);

  boolean canNavigate();
}
