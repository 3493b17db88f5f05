package com.jetbrains.upsource.idea.client;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only the foreground is guaranteed, so check the other two colors for null.
 */
public abstract class LabelStyle {
  /**
   * Color may be null
   */
  @Nullable
  public abstract Color getBackground();

  /**
   * Color may be null
   */
  @Nullable
  public abstract Color getBorderColor();

  @NotNull
  public abstract Color getForeground();
}
