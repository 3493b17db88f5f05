// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import javax.swing.SwingUtilities;

public class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) { return INSTANCE; }

  public static IdeFocusManager getGlobalInstance() { return INSTANCE; }

  public void requestFocus(Component component, boolean forced) { component.requestFocus(); }

  /**
   * Only defers to the next event; the platform waits for pending focus requests to finish.
   */
  public void doWhenFocusSettlesDown(Runnable runnable) { SwingUtilities.invokeLater(runnable); }

  public Component getFocusOwner() { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(); }

  public Component getFocusedDescendantFor(Component component) {
    Component owner = getFocusOwner();
    return owner != null && SwingUtilities.isDescendingFrom(owner, component) ? owner : null;
  }
}
