// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
  JComponent getComponent();

  void refresh();

  void saveState();

  void restoreState();
}
