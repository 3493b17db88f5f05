// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.util.IdentityHashMap;
import java.util.Map;

/** Plain Swing toolbar: one button (or custom component) per action, updated twice a second while shown. */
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
  private final Timer myTimer = new Timer(500, e -> updatePresentations());
  private JComponent myTargetComponent;
  private boolean myReservePlaceAutoPopupIcon = true;
  private int myLayoutPolicy = NOWRAP_LAYOUT_POLICY;
  private Dimension myMinimumButtonSize = DEFAULT_MINIMUM_BUTTON_SIZE;

  ActionToolbar(String place, ActionGroup group, boolean horizontal) {
    myPlace = place;
    myGroup = group;
    myHorizontal = horizontal;
    myPanel.setLayout(horizontal ? new FlowLayout(FlowLayout.LEFT, 0, 0) : new BoxLayout(myPanel, BoxLayout.Y_AXIS));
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

  public void setReservePlaceAutoPopupIcon(boolean reserve) { myReservePlaceAutoPopupIcon = reserve; }

  public int getLayoutPolicy() { return myLayoutPolicy; }

  public void setLayoutPolicy(int layoutPolicy) { myLayoutPolicy = layoutPolicy; }

  public Dimension getMinimumButtonSize() { return myMinimumButtonSize; }

  public void setMinimumButtonSize(Dimension size) { myMinimumButtonSize = size; }

  public void updateActionsImmediately() {
    myPanel.removeAll();
    myPresentations.clear();
    for (AnAction action : myGroup.getChildren(null)) {
      if (action instanceof Separator) {
        myPanel.add(new JSeparator(myHorizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
        continue;
      }
      Presentation presentation = action.getTemplatePresentation().clone();
      myPresentations.put(action, presentation);
      myPanel.add(action instanceof CustomComponentAction
                  ? myCustomComponents.computeIfAbsent(action, a -> ((CustomComponentAction)a).createCustomComponent(presentation))
                  : new ActionButtonWithText(action, presentation, myPlace, myMinimumButtonSize));
    }
    updatePresentations();
    myPanel.revalidate();
    myPanel.repaint();
  }

  private void updatePresentations() {
    DataContext context = DataManager.getInstance().getDataContext(myTargetComponent != null ? myTargetComponent : myPanel);
    myPresentations.forEach((action, presentation) -> action.update(
      new AnActionEvent(null, context, myPlace, presentation, ActionManager.getInstance(), 0)));
  }
}
