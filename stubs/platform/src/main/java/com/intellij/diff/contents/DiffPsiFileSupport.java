// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.diff.contents;

import com.intellij.openapi.vfs.VirtualFile;

public class DiffPsiFileSupport {
  /**
   * Always false in this stub, while the IDE answers true for the files it creates to hold diff
   * contents.
   */
  public static boolean isDiffFile(VirtualFile file) { return false; }
}
