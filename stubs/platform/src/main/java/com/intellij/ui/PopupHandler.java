// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;

public class PopupHandler extends MouseAdapter {
  private final ActionGroup myGroup;
  private final String myPlace;
  private final ActionManager myManager;

  private PopupHandler(ActionGroup group, String place, ActionManager manager) {
    myGroup = group;
    myPlace = place;
    myManager = manager;
  }

  public static void installPopupHandler(JComponent component, ActionGroup group, String place, ActionManager manager) {
    component.addMouseListener(new PopupHandler(group, place, manager));
  }

  public static void installUnknownPopupHandler(JComponent component, ActionGroup group, ActionManager manager) {
    installPopupHandler(component, group, "unknown", manager);
  }

  @Override
  public void mousePressed(MouseEvent e) { mouseReleased(e); }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) myManager.createActionPopupMenu(myPlace, myGroup).getComponent().show(e.getComponent(), e.getX(), e.getY());
  }
}
