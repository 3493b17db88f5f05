// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.speedSearch;

import com.intellij.ui.DocumentAdapter;
import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Function;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;

public class ListWithFilter extends JPanel {
  private final JTextField myField = new JTextField();
  private final SpeedSearch mySpeedSearch = new SpeedSearch();
  private final JList<Object> myList;
  private final ListModel<?> mySource;
  private final Function<Object, String> myNamer;

  @SuppressWarnings("unchecked")
  public ListWithFilter(JList<?> list, Function<Object, String> namer) {
    super(new BorderLayout());
    myList = (JList<Object>)list;
    mySource = list.getModel();
    myNamer = namer;
    add(myField, BorderLayout.NORTH);
    myField.setVisible(false);
    add(new JScrollPane(list), BorderLayout.CENTER);
    myField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        myField.setVisible(!myField.getText().isEmpty());
        mySpeedSearch.update();
      }
    });
    list.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        String text = myField.getText();
        if (c == KeyEvent.VK_BACK_SPACE && !text.isEmpty()) myField.setText(text.substring(0, text.length() - 1));
        else if (c >= ' ' && c != KeyEvent.VK_DELETE) myField.setText(text + c);
      }
    });
  }

  public SpeedSearch getSpeedSearch() { return mySpeedSearch; }

  public class SpeedSearch {
    public String getFilter() { return myField.getText(); }

    public void updatePattern(String pattern) { myField.setText(pattern); }

    public void update() {
      String filter = getFilter().toLowerCase();
      Object selected = myList.getSelectedValue();
      DefaultListModel<Object> model = new DefaultListModel<>();
      for (int i = 0; i < mySource.getSize(); i++) {
        Object item = mySource.getElementAt(i);
        String name = myNamer.apply(item);
        // Matching here is a case-insensitive substring test, where the IntelliJ Platform's speed
        // search matches the typed pattern by word fragments and camel humps.
        if (filter.isEmpty() || name != null && name.toLowerCase().contains(filter)) model.addElement(item);
      }
      myList.setModel(model);
      if (selected != null && model.contains(selected)) myList.setSelectedValue(selected, true);
      else if (!model.isEmpty()) myList.setSelectedIndex(0);
    }
  }
}
