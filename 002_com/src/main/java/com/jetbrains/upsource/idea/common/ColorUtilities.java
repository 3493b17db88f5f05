/*
 * Formats an AWT color as an uppercase hex string prefixed with '#', built on the platform's
 * ColorUtil.toHex.
 */
package com.jetbrains.upsource.idea.common;

import com.intellij.ui.ColorUtil;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ColorUtilities {
  @NotNull
  public static String toHex(@NotNull Color color) {
    String result = "#" + ColorUtil.toHex(color).toUpperCase();
    return result;
  }
}
