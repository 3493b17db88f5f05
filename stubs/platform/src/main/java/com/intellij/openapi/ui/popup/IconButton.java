// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class IconButton {
  public final String tooltip;
  public final Icon regular, hovered;

  public IconButton(String tooltip, Icon regular, Icon hovered) {
    this.tooltip = tooltip;
    this.regular = regular;
    this.hovered = hovered;
  }
}
