// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.perforce.perforce;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class P4File {
  private final File myFile;

  private P4File(File file) { myFile = file; }

  public static P4File create(File file) { return new P4File(file); }

  public static P4File create(VirtualFile file) { return new P4File(new File(file.getPath())); }

  public String getRecursivePath() { return myFile.isDirectory() ? myFile.getPath() + "/..." : myFile.getPath(); }
}
