// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** A popup menu of a group's actions, updated against the invoker's data context each time it opens. */
public class ActionPopupMenu {
  private final JPopupMenu myMenu = new JPopupMenu();

  ActionPopupMenu(String place, ActionGroup group) {
    myMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        myMenu.removeAll();
        fill(myMenu, group, place, DataManager.getInstance().getDataContext(myMenu.getInvoker()));
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) { }
    });
  }

  public JPopupMenu getComponent() { return myMenu; }

  /** Adds the group's visible actions to a menu: popup groups as submenus, other groups inline, toggles as check boxes. */
  public static void fill(JComponent menu, ActionGroup group, String place, DataContext context) {
    // Children are read with a null event, so a group that builds them from its event gets no
    // context here, unlike the IDE, which passes one.
    for (AnAction action : group.getChildren(null)) {
      if (action == null) continue;
      if (action instanceof Separator) {
        if ((menu instanceof JMenu ? ((JMenu)menu).getMenuComponentCount() : menu.getComponentCount()) > 0) menu.add(new JPopupMenu.Separator());
        continue;
      }
      Presentation presentation = action.getTemplatePresentation().clone();
      AnActionEvent event = new AnActionEvent(null, context, place, presentation, ActionManager.getInstance(), 0);
      action.update(event);
      if (!presentation.isVisible()) continue;
      JMenuItem item;
      if (action instanceof ActionGroup) {
        if (!((ActionGroup)action).isPopup()) {
          fill(menu, (ActionGroup)action, place, context);
          continue;
        }
        item = new JMenu(presentation.getText());
        fill(item, (ActionGroup)action, place, context);
      }
      else {
        item = action instanceof ToggleAction
               ? new JCheckBoxMenuItem(presentation.getText(), presentation.getIcon(), ((ToggleAction)action).isSelected(event))
               : new JMenuItem(presentation.getText(), presentation.getIcon());
        // A click performs the action with the event built for its update when the menu opened,
        // not with a fresh one.
        item.addActionListener(e -> action.actionPerformed(event));
      }
      item.setEnabled(presentation.isEnabled());
      menu.add(item);
    }
  }
}
