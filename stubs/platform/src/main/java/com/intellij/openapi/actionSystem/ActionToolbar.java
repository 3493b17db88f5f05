// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain Swing toolbar: one button (or custom component) per action, updated twice a second while shown.
 * A horizontal one in the no-wrap policy keeps one row: the buttons that do not fit are offered by a chevron at its end.
 */
public class ActionToolbar {
  public static final Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);
  public static final int NOWRAP_LAYOUT_POLICY = 0;
  public static final int WRAP_LAYOUT_POLICY = 1;
  private final String myPlace;
  private final ActionGroup myGroup;
  private final boolean myHorizontal;
  private final JPanel myPanel = new JPanel();
  private final Map<AnAction, Presentation> myPresentations = new IdentityHashMap<>();
  private final Map<AnAction, JComponent> myCustomComponents = new IdentityHashMap<>();
  private final Map<Component, Presentation> myComponentPresentations = new IdentityHashMap<>();
  /** The buttons that do not fit, in order: they lie zero wide at the chevron's place, so what they open opens under it. */
  private final List<AbstractButton> myOverflow = new ArrayList<>();
  private final JButton myChevron = new JButton("»") {
    @Override
    public JPopupMenu getComponentPopupMenu() {
      JPopupMenu menu = new JPopupMenu();
      for (AbstractButton button : myOverflow) {
        Presentation presentation = myComponentPresentations.get(button);
        JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
        item.setEnabled(button.isEnabled());
        item.addActionListener(e -> button.doClick());
        menu.add(item);
      }
      return menu;
    }
  };
  private final Timer myTimer = new Timer(500, e -> updatePresentations());
  private JComponent myTargetComponent;
  private boolean myReservePlaceAutoPopupIcon = true;
  private int myLayoutPolicy = NOWRAP_LAYOUT_POLICY;
  private Dimension myMinimumButtonSize = DEFAULT_MINIMUM_BUTTON_SIZE;

  ActionToolbar(String place, ActionGroup group, boolean horizontal) {
    myPlace = place;
    myGroup = group;
    myHorizontal = horizontal;
    myPanel.setLayout(horizontal ? new RowLayout() : new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    myChevron.setVisible(false);
    myChevron.addActionListener(e -> myChevron.getComponentPopupMenu().show(myChevron, 0, myChevron.getHeight()));
    myPanel.addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
      if (myPanel.isShowing()) myTimer.start(); else myTimer.stop();
    });
    updateActionsImmediately();
  }

  public JComponent getComponent() { return myPanel; }

  public JComponent getTargetComponent() { return myTargetComponent; }

  public void setTargetComponent(JComponent component) {
    myTargetComponent = component;
    updatePresentations();
  }

  public boolean isReservePlaceAutoPopupIcon() { return myReservePlaceAutoPopupIcon; }

  public boolean getReservePlaceAutoPopupIcon() { return myReservePlaceAutoPopupIcon; }

  /**
   * Only stored: the layout here ignores it, while the IDE's toolbar keeps room for the chevron
   * when it is true.
   */
  public void setReservePlaceAutoPopupIcon(boolean reserve) { myReservePlaceAutoPopupIcon = reserve; }

  public int getLayoutPolicy() { return myLayoutPolicy; }

  public void setLayoutPolicy(int layoutPolicy) { myLayoutPolicy = layoutPolicy; }

  public Dimension getMinimumButtonSize() { return myMinimumButtonSize; }

  /**
   * Only buttons built by the next updateActionsImmediately get the new size here; the IDE's also
   * resizes the buttons already shown.
   */
  public void setMinimumButtonSize(Dimension size) { myMinimumButtonSize = size; }

  public void updateActionsImmediately() {
    myPanel.removeAll();
    myPresentations.clear();
    myComponentPresentations.clear();
    for (AnAction action : myGroup.getChildren(null)) {
      if (action instanceof Separator) {
        myPanel.add(new JSeparator(myHorizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
        continue;
      }
      Presentation presentation = action.getTemplatePresentation().clone();
      myPresentations.put(action, presentation);
      JComponent component = action instanceof CustomComponentAction
                             ? myCustomComponents.computeIfAbsent(action, a -> ((CustomComponentAction)a).createCustomComponent(presentation))
                             : new ActionButtonWithText(action, presentation, myPlace, myMinimumButtonSize);
      myComponentPresentations.put(component, presentation);
      myPanel.add(component);
    }
    if (myHorizontal) myPanel.add(myChevron);
    updatePresentations();
    myPanel.revalidate();
    myPanel.repaint();
  }

  private void updatePresentations() {
    DataContext context = DataManager.getInstance().getDataContext(myTargetComponent != null ? myTargetComponent : myPanel);
    myPresentations.forEach((action, presentation) -> action.update(
      new AnActionEvent(null, context, myPlace, presentation, ActionManager.getInstance(), 0)));
  }

  /** A flow in the wrap policy; else one row of the preferred (full) width, whose buttons that do not fit go behind the chevron. */
  private class RowLayout extends FlowLayout {
    RowLayout() { super(FlowLayout.LEFT, 0, 0); }

    @Override
    public Dimension preferredLayoutSize(Container target) {
      Insets insets = target.getInsets();
      Dimension size = new Dimension(insets.left + insets.right, 0);
      for (Component c : target.getComponents()) {
        if (c == myChevron || !c.isVisible()) continue;
        Dimension d = c.getPreferredSize();
        size.width += d.width;
        size.height = Math.max(size.height, d.height);
      }
      size.height += insets.top + insets.bottom;
      return size;
    }

    @Override
    public void layoutContainer(Container target) {
      // In the wrap policy the buttons flow onto more rows, but the preferred size stays one row
      // high, unlike the IDE's, which grows taller by each row.
      if (myLayoutPolicy == WRAP_LAYOUT_POLICY) {
        super.layoutContainer(target);
        return;
      }
      Insets insets = target.getInsets();
      Dimension row = preferredLayoutSize(target);
      boolean fits = row.width <= target.getWidth();
      int end = target.getWidth() - insets.right - (fits ? 0 : myChevron.getPreferredSize().width);
      int height = row.height - insets.top - insets.bottom;
      int x = insets.left;
      boolean over = false;
      myOverflow.clear();
      for (Component c : target.getComponents()) {
        if (c == myChevron || !c.isVisible()) continue;
        Dimension size = c.getPreferredSize();
        over |= x + size.width > end;
        c.setBounds(over ? end : x, insets.top + (height - size.height) / 2, over ? 0 : size.width, size.height);
        x += size.width;
        // Custom components that do not fit are squeezed to zero width and left out of the
        // chevron's menu, whereas the IDE's popup still offers them.
        if (over && c instanceof AbstractButton) myOverflow.add((AbstractButton)c);
      }
      Dimension size = myChevron.getPreferredSize();
      myChevron.setBounds(end, insets.top + (height - size.height) / 2, size.width, size.height);
      myChevron.setVisible(!fits);
    }
  }
}
