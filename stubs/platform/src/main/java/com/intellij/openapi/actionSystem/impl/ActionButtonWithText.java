// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.JButton;
import java.awt.Dimension;

public class ActionButtonWithText extends JButton {
  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    setMinimumSize(minimumSize);
    boolean showText = presentation.getIcon() == null || action instanceof ToggleAction && ((ToggleAction)action).displayTextInToolbar();
    Runnable sync = () -> {
      setText(showText ? presentation.getText() : null);
      setIcon(presentation.getIcon());
      setToolTipText(presentation.getText());
      setEnabled(presentation.isEnabled());
      setVisible(presentation.isVisible());
    };
    sync.run();
    presentation.addPropertyChangeListener(e -> sync.run());
    addActionListener(e -> AnAction.perform(action, this, place, presentation));
  }
}
