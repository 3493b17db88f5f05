// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public interface FilePath {
  String getPath();

  boolean isDirectory();

  FileType getFileType();

  File getIOFile();

  FilePath getParentPath();

  VirtualFile getVirtualFile();
}
