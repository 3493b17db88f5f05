// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.colors;

import java.awt.Font;
import java.util.Collections;
import java.util.List;

public class FontPreferences {
  /**
   * Always just the logical Monospaced family; the IDE returns the configured families.
   */
  public List<String> getRealFontFamilies() { return Collections.singletonList(Font.MONOSPACED); }
}
