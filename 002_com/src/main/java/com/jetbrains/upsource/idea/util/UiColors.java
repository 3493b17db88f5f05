package com.jetbrains.upsource.idea.util;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;

public class UiColors {
  private UiColors() {
  }

  /**
   * Safe for long-running and long-living usage.
   */
  @NotNull
  public static JBColor getPanelBackgroundColor() {
    // JBColor asks the supplier for the color each time it is used, so a look-and-feel change is
    // picked up.
    return new JBColor(UIUtil::getPanelBackground);
  }

  /**
   * Safe for long-running and long-living usage.
   */
  @NotNull
  public static JBColor getListBackgroundColor() {
    return new JBColor(UIUtil::getListBackground);
  }
}
