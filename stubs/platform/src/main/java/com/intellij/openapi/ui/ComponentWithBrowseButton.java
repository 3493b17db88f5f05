// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComponentWithBrowseButton<T extends JComponent> extends JPanel {
  private final T myComponent;
  private final JButton myButton = new JButton("...");

  public ComponentWithBrowseButton(T component, ActionListener browseActionListener) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
    if (browseActionListener != null) addActionListener(browseActionListener);
  }

  public T getChildComponent() { return myComponent; }

  public void addActionListener(ActionListener listener) { myButton.addActionListener(listener); }
}
