// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class ComboBoxAction extends AnAction implements CustomComponentAction {
  private String myPopupTitle;

  public void setPopupTitle(String popupTitle) { myPopupTitle = popupTitle; }

  protected abstract DefaultActionGroup createPopupActionGroup(JComponent button);

  @Override
  public void actionPerformed(AnActionEvent e) { }

  @Override
  public JComponent createCustomComponent(Presentation presentation) { return createComboBoxButton(presentation); }

  protected JButton createComboBoxButton(Presentation presentation) {
    JButton button = new JButton(presentation.getText() + " \u25be", presentation.getIcon());
    // The popup title becomes this button's tooltip in this stub, and the popup menu opened below
    // has no title; in the IDE, the popup title labels the popup instead.
    button.setToolTipText(myPopupTitle);
    presentation.addPropertyChangeListener(e -> {
      button.setText(presentation.getText() + " \u25be");
      button.setEnabled(presentation.isEnabled());
    });
    button.addActionListener(e -> ActionManager.getInstance().createActionPopupMenu("unknown", createPopupActionGroup(button))
      .getComponent().show(button, 0, button.getHeight()));
    return button;
  }
}
