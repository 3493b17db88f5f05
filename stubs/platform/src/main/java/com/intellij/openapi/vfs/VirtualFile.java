// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class VirtualFile extends UserDataHolderBase {
  public abstract String getName();

  public abstract String getPath();

  public abstract boolean isDirectory();

  public String getUrl() { return VfsUtil.pathToUrl(getPath()); }

  /**
   * Always UTF-8 here; the platform gives the file's detected or configured charset.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }

  public VirtualFile findFileByRelativePath(String relPath) {
    return LocalFileSystem.getInstance().findFileByPath(getPath() + "/" + relPath);
  }

  @Override
  public String toString() { return getUrl(); }
}
