// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] myShortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) { myShortcuts = shortcuts; }

  public CustomShortcutSet(KeyStroke keyStroke) { this(new KeyboardShortcut(keyStroke, null)); }

  public static CustomShortcutSet fromString(String keyStroke) { return new CustomShortcutSet(KeyStroke.getKeyStroke(keyStroke)); }

  @Override
  public Shortcut[] getShortcuts() { return myShortcuts; }
}
