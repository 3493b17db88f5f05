// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
  public NonOpaquePanel() { this(new BorderLayout()); }

  public NonOpaquePanel(LayoutManager layout) {
    super(layout);
    setOpaque(false);
  }

  public NonOpaquePanel(Component content) {
    this(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }
}
