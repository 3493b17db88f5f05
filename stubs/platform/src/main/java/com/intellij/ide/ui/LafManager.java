// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ide.ui;

import javax.swing.UIManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LafManager {
  private static final LafManager ourInstance = new LafManager();
  private final List<LafManagerListener> myListeners = new CopyOnWriteArrayList<>();

  private LafManager() {
    UIManager.addPropertyChangeListener(e -> {
      if ("lookAndFeel".equals(e.getPropertyName())) myListeners.forEach(l -> l.lookAndFeelChanged(this));
    });
  }

  public static LafManager getInstance() { return ourInstance; }

  public void addLafManagerListener(LafManagerListener listener) { myListeners.add(listener); }

  public void removeLafManagerListener(LafManagerListener listener) { myListeners.remove(listener); }
}
