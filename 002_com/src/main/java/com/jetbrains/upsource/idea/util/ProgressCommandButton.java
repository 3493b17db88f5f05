/*
 * Wraps a spinner icon in a transparent panel sized to the icon and exposes that panel as the
 * active component. The spinner starts hidden, and callers show or animate it through
 * getProcessIcon. The icon is registered as a disposable child, so disposing this button also
 * disposes the icon.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.ui.AsyncProcessIcon;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ProgressCommandButton implements ActiveComponent, Disposable {
  @NotNull
  private final JPanel myCommandButtonComponent;
  @NotNull
  private final AsyncProcessIcon myProcessIcon = new AsyncProcessIcon("");

  public ProgressCommandButton() {
    myProcessIcon.setVisible(false);
    Disposer.register(this, myProcessIcon);
    myCommandButtonComponent = new JPanel(new BorderLayout());
    myCommandButtonComponent.setOpaque(false);
    // Fixing the preferred size keeps the panel's footprint the same while the icon is hidden.
    myCommandButtonComponent.setPreferredSize(myProcessIcon.getPreferredSize());
    myCommandButtonComponent.add(myProcessIcon, BorderLayout.CENTER);
  }

  @Override
  public void setActive(boolean active) {
  }

  @Override
  public JComponent getComponent() {
    return myCommandButtonComponent;
  }

  @Override
  public void dispose() {
  }

  @NotNull
  public AsyncProcessIcon getProcessIcon() {
    return myProcessIcon;
  }
}
