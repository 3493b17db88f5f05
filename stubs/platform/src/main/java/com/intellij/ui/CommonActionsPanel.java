// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import javax.swing.KeyStroke;

public class CommonActionsPanel {
  public enum Buttons {
    ADD("INSERT"), REMOVE("DELETE"), EDIT("ENTER");

    private final String myKey;

    Buttons(String key) {
      myKey = key;
    }
  }

  public static CustomShortcutSet getCommonShortcut(Buttons button) {
    return new CustomShortcutSet(new KeyboardShortcut(KeyStroke.getKeyStroke(button.myKey), null));
  }
}
