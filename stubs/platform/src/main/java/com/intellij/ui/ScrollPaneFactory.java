// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;
import java.awt.Component;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ScrollPaneFactory implements ScrollPaneConstants {
  public static JScrollPane createScrollPane(Component view) { return new JBScrollPane(view); }

  public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    JScrollPane pane = createScrollPane(view);
    pane.setVerticalScrollBarPolicy(vsbPolicy);
    pane.setHorizontalScrollBarPolicy(hsbPolicy);
    return pane;
  }
}
