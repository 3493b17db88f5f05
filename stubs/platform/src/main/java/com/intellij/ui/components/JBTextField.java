// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import java.awt.Graphics;
import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() { return getText().isEmpty() && !isFocusOwner(); }
  };

  public StatusText getEmptyText() { return myEmptyText; }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    myEmptyText.paint(this, g);
  }
}
