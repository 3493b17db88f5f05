// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBarWidget extends Disposable {
  String ID();

  WidgetPresentation getPresentation(PlatformType type);

  void install(StatusBar statusBar);

  /**
   * Lacks the platform's MAC value.
   */
  enum PlatformType {
    DEFAULT
  }

  interface WidgetPresentation {
  }
}
