/*
 * Scroll pane whose viewport can restore a saved scroll position only after its next layout
 * validation, then run a callback. restoreViewPosition stores a pending action in the custom
 * viewport, and validateTree hands that action off to run later, once the view has been laid out.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBViewport;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JViewport;

import org.jetbrains.annotations.NotNull;

public class PositionSavingScrollPane extends JBScrollPane {
  public PositionSavingScrollPane(@NotNull Component view) {
    super(view);
  }

  @Override
  protected JViewport createViewport() {
    return new MyViewport();
  }

  public void restoreViewPosition(@NotNull Point viewPosition, @NotNull Runnable runAfter) {
    final JViewport viewport = getViewport();
    if (viewport instanceof MyViewport) {
      ((MyViewport)viewport).restoreViewPosition(viewPosition, runAfter);
    }
  }

  private class MyViewport extends JBViewport {
    private Runnable myRunAfterValidation = null;

    public void restoreViewPosition(@NotNull Point viewPosition, @NotNull Runnable runAfter) {
      myRunAfterValidation = () -> {
        myRunAfterValidation = null;

        int viewRectHeight = getViewRect().height;
        int viewHeight = getViewSize().height;

        // Clamps y to the last scrollable offset. For example, with a view height of 1000 and a
        // visible height of 300, a saved y of 900 becomes 700.
        int newY = Math.min(viewHeight - viewRectHeight, viewPosition.y);
        if (getViewPosition().y != newY) {
          setViewPosition(new Point(viewPosition.x, newY));
        }

        runAfter.run();
      };
    }

    @Override
    protected void validateTree() {
      super.validateTree();
      if (myRunAfterValidation != null) {
        Util.invokeLater(myRunAfterValidation, ModalityState.stateForComponent(this));
        myRunAfterValidation = null;
      }
    }
  }
}
