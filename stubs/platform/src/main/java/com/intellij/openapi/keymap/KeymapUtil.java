// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeymapUtil {
  public static String getKeystrokeText(KeyStroke keyStroke) {
    if (keyStroke == null) return "";
    String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
    return (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(keyStroke.getKeyCode());
  }

  public static String getShortcutText(Shortcut shortcut) {
    // Only a keyboard shortcut's first keystroke is written; the platform also shows second
    // keystrokes and mouse shortcuts.
    return shortcut instanceof KeyboardShortcut ? getKeystrokeText(((KeyboardShortcut)shortcut).getFirstKeyStroke()) : "";
  }
}
