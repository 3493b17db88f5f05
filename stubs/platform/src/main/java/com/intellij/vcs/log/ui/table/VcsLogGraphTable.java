// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.ui.table;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.ui.VcsLogColorManager;
import java.awt.Color;

public class VcsLogGraphTable {
  /**
   * Ignores colorManager, unlike the IDE.
   */
  public static Color getRootBackgroundColor(VirtualFile root, VcsLogColorManager colorManager) {
    return Color.getHSBColor((root.getPath().hashCode() & 0xFF) / 255f, 0.2f, 1f);
  }
}
