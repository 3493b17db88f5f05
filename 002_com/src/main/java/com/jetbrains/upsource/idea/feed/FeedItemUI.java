/*
 * Wraps one feed item's Swing component with hooks for selection, avatar updates, marking read, an
 * action, disposal and restoring state from an older UI; most hooks are no-ops by default. The
 * nested Composite variant tracks a selected child by index, with -1 meaning none, and builds
 * previous/next navigation and whole-item selection on the index accessors that subclasses supply.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.IdeBorderFactory;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FeedItemUI implements Disposable {

  public static final int VERTICAL_BORDER_SIZE = 10;
  public static final int LEFT_BORDER_SIZE = 12;
  public static final int RIGHT_BORDER_SIZE = 10;

  /**
   * Sets an empty border of 10 px at the top and bottom, 12 px on the left and 10 px on the right.
   */
  public static void setDefaultBorder(@NotNull final JComponent c) {
    c.setBorder(IdeBorderFactory.createEmptyBorder(VERTICAL_BORDER_SIZE, LEFT_BORDER_SIZE, VERTICAL_BORDER_SIZE, RIGHT_BORDER_SIZE));
  }

  @NotNull
  public abstract JComponent getComponent();

  public boolean isSelectable() {
    return true;
  }

  public abstract void setSelected(boolean selected);

  @NotNull
  public abstract FeedItem getItem();

  public void updateAvatars(@NotNull Map<Pair<String, Integer>, BufferedImage> urlAndSize2Image) {
  }

  public void markRead() {}

  public boolean performAction() {
    return false;
  }

  @Override
  public void dispose() {
  }

  public void restoreState(@NotNull FeedItemUI oldUI) {
  }

  public static abstract class Composite extends FeedItemUI {

    public abstract int getChildrenCount();

    public abstract void setSelectedChildIndex(int selectedIndex);

    public abstract int getSelectedChildIndex();

    @Nullable
    public abstract JComponent getSelectedChildComponent();

    public boolean isCollapsed() {
      return false;
    }

    public void setCollapsed(boolean value) {
    }

    public boolean selectPrevChild() {
      int selectedIndex = getSelectedChildIndex();
      // Index 0 has no predecessor, and -1 (no selection) is also rejected, so the selection stays
      // as it is and false is returned.
      if (selectedIndex <= 0) {
        return false;
      }
      setSelectedChildIndex(selectedIndex - 1);
      return true;
    }

    public boolean selectNextChild() {
      int selectedIndex = getSelectedChildIndex();
      // With 3 children, index 2 is the last and returns false; with none, count minus 1 is -1, so
      // even index -1 cannot move.
      if (selectedIndex >= getChildrenCount() - 1) {
        return false;
      }
      setSelectedChildIndex(selectedIndex + 1);
      return true;
    }

    @Override
    public void setSelected(boolean selected) {
      // Selecting focuses the first child; deselecting, or selecting with no children, clears the
      // child selection to -1.
      if (selected && getChildrenCount() > 0) {
        setSelectedChildIndex(0);
      }
      else {
        setSelectedChildIndex(-1);
      }
    }
  }
}
