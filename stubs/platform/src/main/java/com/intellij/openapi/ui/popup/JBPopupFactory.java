// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.popup.AbstractPopup;
import java.awt.Component;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public enum ActionSelectionAid {
    NUMBERING, MNEMONICS, SPEEDSEARCH
  }

  public static JBPopupFactory getInstance() { return INSTANCE; }

  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder(content, preferableFocusComponent);
  }

  public PopupChooserBuilder createListPopupBuilder(JList<?> list) { return new PopupChooserBuilder(list); }

  /**
   * The title, data context, selection aid and disabled-actions flag are ignored, and the result
   * wraps a Swing popup menu instead of the platform's list popup.
   */
  public ListPopup createActionGroupPopup(String title, ActionGroup group, DataContext dataContext, ActionSelectionAid aid,
                                          boolean showDisabledActions) {
    return new ActionGroupPopup(ActionManager.getInstance().createActionPopupMenu("unknown", group).getComponent());
  }

  private static class ActionGroupPopup extends AbstractPopup implements ListPopup, PopupMenuListener {
    private final JPopupMenu myMenu;

    ActionGroupPopup(JPopupMenu menu) {
      super(new JPanel(), null, null, null, null, null, null, null, null, true, true, true);
      myMenu = menu;
      menu.addPopupMenuListener(this);
    }

    @Override
    public JComponent getContent() { return myMenu; }

    @Override
    public void show(Component owner, int x, int y, boolean considerForcedXY) {
      Point p = new Point(x, y);
      SwingUtilities.convertPointFromScreen(p, owner);
      myMenu.show(owner, p.x, p.y);
    }

    @Override
    public boolean isVisible() { return myMenu.isVisible(); }

    @Override
    public void dispose() {
      super.dispose();
      SwingUtilities.invokeLater(() -> myMenu.setVisible(false));
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { if (!isDisposed()) cancel(); }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}
  }
}
