// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.vcs.changes.Change;
import java.awt.BorderLayout;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/** The changes browser's view: a list of the changes it shows. */
public class ChangesTreeList extends JPanel {
  final DefaultListModel<Change> myModel = new DefaultListModel<>();
  final JList<Change> myList = new JList<>(myModel);
  private final JScrollPane myScrollPane = new JScrollPane(myList);
  private String myEmptyText = "";

  public ChangesTreeList() {
    super(new BorderLayout());
    add(myScrollPane, BorderLayout.CENTER);
  }

  public void expandAll() {
    revalidate();
  }

  public List<Change> getSelectedChanges() {
    return myList.getSelectedValuesList();
  }

  public void setEmptyText(String text) {
    myEmptyText = text;
    // The empty text becomes the list's tooltip, not text painted in the view as on the platform.
    myList.setToolTipText(myModel.isEmpty() ? text : null);
  }

  public String getEmptyText() {
    return myEmptyText;
  }

  public void setScrollPaneBorder(Border border) {
    myScrollPane.setBorder(border);
  }
}
