// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.ui.popup.IconButton;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import javax.swing.Icon;
import javax.swing.JButton;

public class InplaceButton extends JButton {
  public InplaceButton(IconButton source, ActionListener listener) {
    this(source.tooltip, source.regular, listener);
    setRolloverIcon(source.hovered);
  }

  public InplaceButton(String tooltip, Icon icon, ActionListener listener) {
    super(icon);
    setToolTipText(tooltip);
    setBorder(null);
    setContentAreaFilled(false);
    setFocusable(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addActionListener(listener);
  }
}
