// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleToolWindowPanel extends JPanel implements DataProvider {
  private final boolean myVertical;

  public SimpleToolWindowPanel(boolean vertical) { this(vertical, false); }

  /**
   * borderless has no effect in this stub, whereas the IDE's panel uses it for its border.
   */
  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public void setContent(JComponent content) {
    add(content, BorderLayout.CENTER);
    revalidate();
  }

  public void setToolbar(JComponent toolbar) {
    add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
    revalidate();
  }

  @Override
  public Object getData(String dataId) { return null; }
}
