// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.Color;
import java.util.function.Supplier;

public class JBColor extends Color {
  private final Supplier<? extends Color> mySupplier;

  /**
   * Dark is ignored; the platform uses it under dark themes.
   */
  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
    mySupplier = null;
  }

  public JBColor(Supplier<? extends Color> supplier) {
    super(0);
    mySupplier = supplier;
  }

  @Override
  public int getRGB() { return mySupplier == null ? super.getRGB() : mySupplier.get().getRGB(); }
}
