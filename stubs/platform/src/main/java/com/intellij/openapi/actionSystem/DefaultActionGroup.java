// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();

  public DefaultActionGroup(AnAction... actions) { addAll(actions); }

  public DefaultActionGroup(List<? extends AnAction> actions) { addAll(actions); }

  public void add(AnAction action) { myChildren.add(action); }

  /**
   * The constraints are ignored and the action is appended, whereas the IDE's places it by anchor.
   */
  public void add(AnAction action, Constraints constraints, ActionManager actionManager) { add(action); }

  public void addAll(AnAction... actions) { addAll(Arrays.asList(actions)); }

  public void addAll(Collection<? extends AnAction> actions) { myChildren.addAll(actions); }

  public void addSeparator() { add(new Separator()); }

  @Override
  public AnAction[] getChildren(AnActionEvent e) { return myChildren.toArray(new AnAction[0]); }
}
