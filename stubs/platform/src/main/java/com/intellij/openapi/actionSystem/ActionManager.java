// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
  private final Map<String, AnAction> myActions = new ConcurrentHashMap<>();

  public static ActionManager getInstance() { return ApplicationManager.getApplication().getComponent(ActionManager.class); }

  public AnAction getAction(String id) { return myActions.get(id); }

  /**
   * A reused id silently replaces the earlier action here, while the IDE's reports the id as
   * already taken.
   */
  public void registerAction(String id, AnAction action) { myActions.put(id, action); }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return new ActionToolbar(place, group, horizontal);
  }

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) { return new ActionPopupMenu(place, group); }
}
