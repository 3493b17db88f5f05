// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {}

  public ComboBox(E[] items) { super(items); }
}
