// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.xml.util.XmlStringUtil;

import javax.swing.JButton;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

public class ActionButtonWithText extends JButton {
  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    setMinimumSize(minimumSize);
    // In this stub, text is shown only when there is no icon or the toggle action asks for it; the
    // IDE's button of this name draws its text beside any icon.
    boolean showText = presentation.getIcon() == null || action instanceof ToggleAction && ((ToggleAction)action).displayTextInToolbar();
    Runnable sync = () -> {
      setText(showText ? presentation.getText() : null);
      setIcon(presentation.getIcon());
      setToolTipText(presentation.getText() == null ? null : XmlStringUtil.wrapInHtml(presentation.getText()));
      setEnabled(presentation.isEnabled());
      setVisible(presentation.isVisible());
    };
    sync.run();
    presentation.addPropertyChangeListener(e -> sync.run());
    // the event's input is a click under the button, where popups the action opens are placed
    addActionListener(e -> {
      AnActionEvent event = new AnActionEvent(new MouseEvent(this, MouseEvent.MOUSE_CLICKED, e.getWhen(), 0, 0, getHeight(), 1, false),
                                              DataManager.getInstance().getDataContext(this), place, presentation, ActionManager.getInstance(), 0);
      action.update(event);
      if (presentation.isEnabledAndVisible()) action.actionPerformed(event);
    });
  }
}
