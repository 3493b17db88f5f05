// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class LocalFilePath implements FilePath {
  private final String myPath;
  private final boolean myDirectory;

  public LocalFilePath(String path, boolean directory) {
    myPath = path;
    myDirectory = directory;
  }

  @Override
  public String getPath() { return myPath; }

  @Override
  public boolean isDirectory() { return myDirectory; }

  /**
   * This stub always reports plain text, while the platform's LocalFilePath takes the type from
   * the file or from its name.
   */
  @Override
  public FileType getFileType() { return FileTypes.PLAIN_TEXT; }

  @Override
  public File getIOFile() { return new File(myPath); }

  @Override
  public FilePath getParentPath() {
    int i = myPath.lastIndexOf('/');
    return i <= 0 ? null : new LocalFilePath(myPath.substring(0, i), true);
  }

  @Override
  public VirtualFile getVirtualFile() { return LocalFileSystem.getInstance().findFileByPath(myPath); }

  @Override
  public boolean equals(Object o) { return o instanceof FilePath && myPath.equals(((FilePath)o).getPath()); }

  @Override
  public int hashCode() { return myPath.hashCode(); }

  @Override
  public String toString() { return myPath; }
}
