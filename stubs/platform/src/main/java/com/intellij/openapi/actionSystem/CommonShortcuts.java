// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.SystemInfo;

public class CommonShortcuts {
  /** A mouse double click; the stand-in binds no key to it. */
  public static final ShortcutSet DOUBLE_CLICK_1 = new CustomShortcutSet(new Shortcut() { });

  public static ShortcutSet getDiff() { return CustomShortcutSet.fromString(SystemInfo.isMac ? "meta D" : "control D"); }

  /**
   * Fixed at F4 here; the IDE's follows the active keymap.
   */
  public static ShortcutSet getEditSource() { return CustomShortcutSet.fromString("F4"); }
}
