// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ToolWindow {
  private final ContentManager myContentManager = new ContentManager();
  private String myTitle;
  private boolean myVisible, myAvailable = true, myDisposed;

  public ToolWindow(String title) { myTitle = title; }

  public ContentManager getContentManager() { return myContentManager; }

  public JComponent getComponent() { return myContentManager.getComponent(); }

  public void setTitle(String title) { myTitle = title; }

  public boolean isVisible() { return myVisible; }

  public void setAvailable(boolean available, Runnable runnable) {
    myAvailable = available;
    if (runnable != null) runnable.run();
  }

  public boolean isDisposed() { return myDisposed; }

  public void activate(Runnable runnable) { activate(runnable, true); }

  public void activate(Runnable runnable, boolean focus) {
    myVisible = true;
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }
}
