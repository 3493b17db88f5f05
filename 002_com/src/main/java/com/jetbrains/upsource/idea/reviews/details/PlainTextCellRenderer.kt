/*
 * Renders a cell as the value's toString in regular text, with the border removed.
 */
package com.jetbrains.upsource.idea.reviews.details

import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JTable

// Plain text cells, drawn like the message column.
internal class PlainTextCellRenderer : ColoredTableCellRenderer() {
  override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
    setBorder(null)
    // A null value leaves the cell blank instead of showing "null".
    if (value != null) {
      append(value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }
  }
}
