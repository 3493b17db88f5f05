// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import javax.swing.JComponent;

public interface JBPopup extends Disposable {
  JComponent getContent();

  void addListener(JBPopupListener listener);

  void removeListener(JBPopupListener listener);

  boolean isDisposed();

  boolean isVisible();

  void cancel();

  void closeOk(InputEvent e);

  Dimension getFooterPreferredSize();

  Point getLocationOnScreen();

  Dimension getSize();

  void setSize(Dimension size);

  void setLocation(Point screenPoint);

  void show(RelativePoint point);

  void showUnderneathOf(Component component);

  void showInBestPositionFor(Editor editor);
}
