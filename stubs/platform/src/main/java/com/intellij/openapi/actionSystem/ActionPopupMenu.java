// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ActionPopupMenu {
  private final JPopupMenu myMenu = new JPopupMenu();

  ActionPopupMenu(String place, ActionGroup group) {
    for (AnAction action : group.getChildren(null)) {
      if (action instanceof Separator) {
        myMenu.addSeparator();
        continue;
      }
      Presentation presentation = action.getTemplatePresentation().clone();
      JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
      item.addActionListener(e -> AnAction.perform(action, myMenu.getInvoker(), place, presentation));
      myMenu.add(item);
    }
  }

  public JPopupMenu getComponent() { return myMenu; }
}
