// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
