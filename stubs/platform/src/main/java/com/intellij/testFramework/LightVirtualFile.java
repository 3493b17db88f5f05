// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final CharSequence myContent;
  private boolean myWritable = true;

  /**
   * fileType is ignored here; the platform keeps it.
   */
  public LightVirtualFile(String name, FileType fileType, CharSequence content) {
    myName = name;
    myContent = content;
  }

  @Override
  public String getName() { return myName; }

  @Override
  public String getPath() { return "/" + myName; }

  @Override
  public boolean isDirectory() { return false; }

  public CharSequence getContent() { return myContent; }

  public boolean isWritable() { return myWritable; }

  public void setWritable(boolean writable) { myWritable = writable; }
}
