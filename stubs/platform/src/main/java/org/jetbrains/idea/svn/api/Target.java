// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.api;

import java.io.File;

public class Target {
  private final File myFile;

  private Target(File file) { myFile = file; }

  public static Target on(File file) { return new Target(file); }

  @Override
  public String toString() { return myFile.getPath(); }
}
