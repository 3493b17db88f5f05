/*
 * Makes the standard list cell renderer entry point final and routes it to an overridable
 * doGetListCellRendererComponent, whose default falls back to DefaultListCellRenderer.
 */
package com.jetbrains.upsource.idea.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DefaultListCellRendererEx extends DefaultListCellRenderer {

  @Override
  public final Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus) {
    return doGetListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }

  /**
   * The list is typed as Component, yet this default casts it to JList, so overrides that call
   * super must still pass a JList or get a ClassCastException.
   */
  protected Component doGetListCellRendererComponent(final Component list,
                                                     final Object value,
                                                     final int index,
                                                     final boolean isSelected,
                                                     final boolean cellHasFocus) {
    return super.getListCellRendererComponent((JList)list, value, index, isSelected, cellHasFocus);
  }
}
