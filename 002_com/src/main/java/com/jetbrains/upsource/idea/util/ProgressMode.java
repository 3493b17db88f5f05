/*
 * Typed set of progress modes: two shared instances, DEAF and BACKGROUND, plus Modal instances
 * that carry the component a modal progress belongs to. The private constructor limits new kinds
 * to this class and its nested subclass.
 */
package com.jetbrains.upsource.idea.util;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class ProgressMode {
  public static final ProgressMode DEAF = new ProgressMode("DEAF");
  public static final ProgressMode BACKGROUND = new ProgressMode("BACKGROUND");

  @NotNull
  private final String myType;

  private ProgressMode(@NotNull String type) {
    myType = type;
  }

  @Override
  public String toString() {
    return myType;
  }

  public static class Modal extends ProgressMode {
    @NotNull
    private final JComponent myComponent;

    public Modal(@NotNull JComponent component) {
      super("MODAL");
      myComponent = component;
    }

    @NotNull
    public JComponent getComponent() {
      return myComponent;
    }
  }
}
