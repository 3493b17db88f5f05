// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.ui.content.ContentManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** A tool window registered by the host; its factory fills it when it is first shown. */
public class ToolWindow {
  private final ContentManager myContentManager = new ContentManager();
  private final String myId, myAnchor;
  private final Project myProject;
  private final ToolWindowManagerEx myManager;
  private ToolWindowFactory myFactory;
  private String myTitle;
  private boolean myVisible, myAvailable = true, myDisposed;

  public ToolWindow(String id, String anchor, ToolWindowFactory factory, Project project, ToolWindowManagerEx manager) {
    myId = myTitle = id;
    myAnchor = anchor;
    myFactory = factory;
    myProject = project;
    myManager = manager;
  }

  public String getId() { return myId; }

  public String getAnchor() { return myAnchor; }

  public ContentManager getContentManager() { return myContentManager; }

  public JComponent getComponent() { return myContentManager.getComponent(); }

  public String getTitle() { return myTitle; }

  /** The host shows the title over the tool window. */
  public void setTitle(String title) {
    myTitle = title;
    SwingUtilities.invokeLater(() -> {
      if (getComponent().getParent() != null) getComponent().getParent().repaint();
    });
  }

  public boolean isVisible() { return myVisible; }

  public boolean isAvailable() { return myAvailable; }

  public void setAvailable(boolean available, Runnable runnable) {
    myAvailable = available;
    if (!available) myVisible = false;
    myManager.fireStateChanged();
    if (runnable != null) runnable.run();
  }

  /**
   * Never true here, since nothing sets it.
   */
  public boolean isDisposed() { return myDisposed; }

  public void activate(Runnable runnable) { activate(runnable, true); }

  /**
   * The focus flag is ignored: content is built on the first call only, then the window is marked
   * visible and the runnable queued for the event thread.
   */
  public void activate(Runnable runnable, boolean focus) {
    if (myFactory != null) {
      ToolWindowFactory factory = myFactory;
      myFactory = null;
      factory.createToolWindowContent(myProject, this);
    }
    myVisible = true;
    myManager.fireStateChanged();
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  public void hide(Runnable runnable) {
    myVisible = false;
    myManager.fireStateChanged();
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }
}
