/*
 * Hyperlink handler whose link activation opens the given href through the platform BrowserUtil.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.ide.BrowserUtil;

import org.jetbrains.annotations.NotNull;

public abstract class BrowserHyperlinkHandler extends HyperlinkHandler {

  @Override
  protected void doActivateLink(@NotNull String href) {
    BrowserUtil.open(href);
  }
}
