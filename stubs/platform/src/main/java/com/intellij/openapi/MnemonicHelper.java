// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi;

import java.awt.Component;

public class MnemonicHelper {
  /**
   * Does nothing here, while the IDE's sets up mnemonics.
   */
  public static void init(Component component) { }
}
