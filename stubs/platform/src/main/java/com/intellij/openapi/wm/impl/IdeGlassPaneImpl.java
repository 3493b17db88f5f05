// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class IdeGlassPaneImpl extends JPanel {
  private final JRootPane myRootPane;

  public IdeGlassPaneImpl(JRootPane rootPane) {
    myRootPane = rootPane;
    setOpaque(false);
  }

  public void addMousePreprocessor(MouseListener listener, Disposable parent) {
    listen(AWTEvent.MOUSE_EVENT_MASK, e -> {
      switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED -> listener.mousePressed(e);
        case MouseEvent.MOUSE_RELEASED -> listener.mouseReleased(e);
        case MouseEvent.MOUSE_CLICKED -> listener.mouseClicked(e);
        case MouseEvent.MOUSE_ENTERED -> listener.mouseEntered(e);
        case MouseEvent.MOUSE_EXITED -> listener.mouseExited(e);
      }
    }, parent);
  }

  public void addMouseMotionPreprocessor(MouseMotionListener listener, Disposable parent) {
    listen(AWTEvent.MOUSE_MOTION_EVENT_MASK, e -> {
      if (e.getID() == MouseEvent.MOUSE_DRAGGED) listener.mouseDragged(e);
      else listener.mouseMoved(e);
    }, parent);
  }

  private void listen(long mask, java.util.function.Consumer<MouseEvent> consumer, Disposable parent) {
    AWTEventListener l = event -> {
      Component source = (Component)event.getSource();
      if (event instanceof MouseEvent && SwingUtilities.isDescendingFrom(source, myRootPane)) {
        // The listener gets a converted copy, so consuming it does not stop the original event,
        // whereas the platform's preprocessors can stop an event by consuming it.
        consumer.accept(SwingUtilities.convertMouseEvent(source, (MouseEvent)event, myRootPane));
      }
    };
    Toolkit.getDefaultToolkit().addAWTEventListener(l, mask);
    Disposer.register(parent, () -> Toolkit.getDefaultToolkit().removeAWTEventListener(l));
  }
}
