/*
 * Wraps a PopupChooserBuilder and exposes it through the public non-null delegate field for
 * callers to use directly.
 */
package com.jetbrains.upsource.idea.ui;

import com.intellij.openapi.ui.popup.PopupChooserBuilder;

import org.jetbrains.annotations.NotNull;

public class UpsourcePopupChooserBuilder {
  @NotNull
  public final PopupChooserBuilder delegate;

  public UpsourcePopupChooserBuilder(@NotNull PopupChooserBuilder delegate) {
    this.delegate = delegate;
  }
}
