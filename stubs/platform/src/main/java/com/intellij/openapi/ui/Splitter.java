// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class Splitter extends JSplitPane {
  public Splitter(boolean vertical, float proportion) {
    super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
    // resizeWeight only splits extra space; the IDE's proportion sets the divider's initial share.
    setResizeWeight(proportion);
    setBorder(null);
  }

  public void setFirstComponent(JComponent component) { setLeftComponent(component); }

  public void setSecondComponent(JComponent component) { setRightComponent(component); }
}
