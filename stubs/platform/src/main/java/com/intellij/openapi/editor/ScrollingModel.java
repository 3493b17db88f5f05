// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.VisibleAreaListener;

import java.awt.Rectangle;

public interface ScrollingModel {
  Rectangle getVisibleArea();

  void scrollToCaret(ScrollType scrollType);

  void disableAnimation();

  void enableAnimation();

  void addVisibleAreaListener(VisibleAreaListener listener);

  void removeVisibleAreaListener(VisibleAreaListener listener);
}
