// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes.issueLinks;

import java.awt.event.MouseAdapter;
import javax.swing.JComponent;

/**
 * Installs itself but reacts to no event, unlike the platform's, which follows links in table
 * cells.
 */
public class TableLinkMouseListener extends MouseAdapter {
  public void installOn(JComponent component) {
    component.addMouseListener(this);
    component.addMouseMotionListener(this);
  }
}
