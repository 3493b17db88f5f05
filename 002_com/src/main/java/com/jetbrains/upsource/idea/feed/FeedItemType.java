/*
 * Per-type descriptor whose createActions yields actions bound to a component; the base returns an
 * empty list.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class FeedItemType {
  @NotNull
  public List<AnAction> createActions(@NotNull JComponent component) {
    return Collections.emptyList();
  }
}
