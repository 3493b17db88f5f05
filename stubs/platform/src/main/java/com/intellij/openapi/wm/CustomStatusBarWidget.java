// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
  JComponent getComponent();
}
