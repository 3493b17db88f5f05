// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class Content implements Disposable {
  private final JComponent myComponent;
  private String myDisplayName;

  public Content(JComponent component, String displayName) {
    myComponent = component;
    myDisplayName = displayName;
  }

  public JComponent getComponent() { return myComponent; }

  public String getDisplayName() { return myDisplayName; }

  public void setDisplayName(String displayName) {
    myDisplayName = displayName;
    if (myComponent.getParent() instanceof JTabbedPane tabs) tabs.setTitleAt(tabs.indexOfComponent(myComponent), displayName);
  }

  /**
   * Both setters are empty here, while the real content keeps the closeable flag and the focus
   * target.
   */
  public void setCloseable(boolean closeable) {}

  public void setPreferredFocusableComponent(JComponent component) {}

  @Override
  public void dispose() {}
}
