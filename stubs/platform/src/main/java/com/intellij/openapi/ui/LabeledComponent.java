// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledComponent<Comp extends JComponent> extends JPanel {
  private final JLabel myLabel = new JLabel();
  private Comp myComponent;

  public LabeledComponent() {
    super(new BorderLayout());
    add(myLabel, BorderLayout.NORTH);
  }

  @SuppressWarnings("unchecked")
  public void setComponentClass(String className) {
    try {
      if (myComponent != null) remove(myComponent);
      myComponent = (Comp)Class.forName(className).getConstructor().newInstance();
      add(myComponent, BorderLayout.CENTER);
      myLabel.setLabelFor(myComponent);
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public Comp getComponent() { return myComponent; }

  public void setText(String text) {
    int i = text.indexOf('&');
    myLabel.setText(text.replace("&", ""));
    if (i >= 0 && i + 1 < text.length()) myLabel.setDisplayedMnemonic(text.charAt(i + 1));
  }
}
