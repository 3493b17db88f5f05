// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class AnAction {
  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = new CustomShortcutSet();

  public AnAction() { }

  public AnAction(String text) { this(text, null, null); }

  public AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) { }

  public final Presentation getTemplatePresentation() { return myTemplatePresentation; }

  public ShortcutSet getShortcutSet() { return myShortcutSet; }

  public void registerCustomShortcutSet(int keyCode, int modifiers, JComponent component) {
    registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(keyCode, modifiers)), component);
  }

  public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
    registerCustomShortcutSet(shortcutSet, component, null);
  }

  /**
   * The disposable is ignored, so the key and mouse bindings stay on the component; the IDE's
   * removes them when it is disposed.
   */
  public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
    myShortcutSet = shortcutSet;
    if (component == null) return;
    for (Shortcut shortcut : shortcutSet.getShortcuts()) {
      if (shortcut == CommonShortcuts.DOUBLE_CLICK_1.getShortcuts()[0]) component.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) { if (event.getClickCount() == 2) perform(AnAction.this, component, ActionPlaces.UNKNOWN, null); }
      });
      if (!(shortcut instanceof KeyboardShortcut)) continue;
      KeyStroke keyStroke = ((KeyboardShortcut)shortcut).getFirstKeyStroke();
      component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, this);
      component.getActionMap().put(this, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent event) { perform(AnAction.this, component, ActionPlaces.UNKNOWN, null); }
      });
    }
  }

  /** Updates the action against the component's data context and performs it when enabled. */
  public static void perform(AnAction action, Component component, String place, Presentation presentation) {
    if (presentation == null) presentation = action.getTemplatePresentation().clone();
    AnActionEvent e = new AnActionEvent(null, DataManager.getInstance().getDataContext(component), place, presentation,
                                        ActionManager.getInstance(), 0);
    action.update(e);
    if (presentation.isEnabledAndVisible()) action.actionPerformed(e);
  }
}
