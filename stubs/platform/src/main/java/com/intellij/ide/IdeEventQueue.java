// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide;

public class IdeEventQueue {
  private static final IdeEventQueue ourInstance = new IdeEventQueue();
  private final PopupManager myPopupManager = new PopupManager();

  public static IdeEventQueue getInstance() { return ourInstance; }

  public PopupManager getPopupManager() { return myPopupManager; }

  public static class PopupManager {
    /**
     * Always false here; the IDE's manager can move focus into an open popup.
     */
    public boolean requestDefaultFocus(boolean forward) { return false; }
  }
}
