// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;

public class CheckBoxList<T> extends JList<JCheckBox> {
  private final Map<T, JCheckBox> myItems = new LinkedHashMap<>();

  public CheckBoxList() {
    setCellRenderer((list, box, index, selected, focus) -> box);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int i = locationToIndex(e.getPoint());
        if (i < 0 || !isEnabled()) return;
        JCheckBox box = getModel().getElementAt(i);
        box.setSelected(!box.isSelected());
        repaint();
      }
    });
  }

  public void setItems(List<T> items, Function<T, String> converter) {
    DefaultListModel<JCheckBox> model = new DefaultListModel<>();
    myItems.clear();
    for (T item : items) {
      JCheckBox box = new JCheckBox(converter == null ? String.valueOf(item) : converter.apply(item));
      myItems.put(item, box);
      model.addElement(box);
    }
    setModel(model);
  }

  public boolean isItemSelected(T item) {
    JCheckBox box = myItems.get(item);
    return box != null && box.isSelected();
  }

  public void setItemSelected(T item, boolean selected) {
    JCheckBox box = myItems.get(item);
    if (box != null) box.setSelected(selected);
    repaint();
  }
}
