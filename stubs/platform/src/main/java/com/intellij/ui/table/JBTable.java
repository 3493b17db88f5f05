// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;
import java.awt.Graphics;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  private final StatusText myEmptyText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() { return getRowCount() == 0; }
  };

  public JBTable(TableModel model) { super(model); }

  public StatusText getEmptyText() { return myEmptyText; }

  /**
   * Both setters are ignored here, while the IntelliJ Platform's table honours them.
   */
  public void setStriped(boolean striped) {}

  public void setExpandableItemsEnabled(boolean enabled) {}

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    myEmptyText.paint(this, g);
  }
}
