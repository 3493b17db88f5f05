/*
 * Adapts a list of elements to a Swing table model, with one row per element and one column per
 * BaseColumn supplied by the subclass. Each column descriptor supplies its header name, content
 * class, cell value and preferred width. setElements replaces the whole element list and notifies
 * listeners. adjustColumnWidths sizes a JTable's columns from the same descriptors.
 */
package com.jetbrains.upsource.idea.reviews;

import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;

public abstract class ClassBasedTableModel<T> extends AbstractTableModel {

  private static final long serialVersionUID = 4877356316284894600L;

  /**
   * Empty by default, so a new model has zero rows until setElements is called.
   */
  private List<T> myElements = Collections.emptyList();

  @Override
  public int getRowCount() {
    return myElements.size();
  }

  @Override
  public String getColumnName(int column) {
    return getColumns().get(column).getName();
  }

  @Override
  public int getColumnCount() {
    return getColumns().size();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return getColumns().get(columnIndex).getContentClass();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // The column computes the cell from the row's element and is also given the row index.
    return getColumns().get(columnIndex).getValue(myElements.get(rowIndex), rowIndex);
  }

  @NotNull
  protected abstract List<BaseColumn<T>> getColumns();

  @NotNull
  public T getElement(int rowIndex) {
    return myElements.get(rowIndex);
  }

  @NotNull
  public List<T> getElements() {
    return myElements;
  }

  public void setElements(@NotNull List<T> elements) {
    // Stores the caller's list itself rather than a copy and fires a full data-changed event, so
    // the table reloads every row.
    myElements = elements;
    fireTableDataChanged();
  }

  /**
   * Columns with a positive preferred width get exactly that width, and the last column with a
   * non-positive width takes what is left of the table width. For example, a 600-pixel table with
   * widths 100, 0, 150 gives the middle column 350. Any earlier zero-width columns are left as
   * they are.
   */
  public void adjustColumnWidths(@NotNull JTable table) {
    TableColumnModel columnModel = table.getColumnModel();
    int restWidth = table.getWidth();
    int zeroWidthColumnIndex = -1;
    List<BaseColumn<T>> columns = getColumns();
    // The loop runs over the view's column count, so getColumns must return at least that many
    // entries.
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      int w = columns.get(i).getPreferredWidth();
      if (w > 0) {
        TableColumn tableColumn = columnModel.getColumn(i);
        tableColumn.setWidth(w);
        tableColumn.setPreferredWidth(w);
        restWidth -= w;
      }
      else {
        zeroWidthColumnIndex = i;
      }

    }
    if (zeroWidthColumnIndex >= 0) {
      TableColumn tableColumn = columnModel.getColumn(zeroWidthColumnIndex);
      tableColumn.setWidth(restWidth);
      tableColumn.setPreferredWidth(restWidth);
    }
  }
}
