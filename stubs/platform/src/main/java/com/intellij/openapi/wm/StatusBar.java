// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface StatusBar {
  void addWidget(StatusBarWidget widget, String anchor, Disposable parentDisposable);

  StatusBarWidget getWidget(String id);

  JComponent getComponent();
}
