// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import javax.swing.JCheckBox;
import javax.swing.table.TableColumn;

public class TableUtil {
  public static void setupCheckboxColumn(TableColumn column) {
    int width = new JCheckBox().getPreferredSize().width + 4;
    column.setMinWidth(width);
    column.setMaxWidth(width);
    column.setPreferredWidth(width);
  }
}
