// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public class RemoteFilePath extends LocalFilePath {
  public RemoteFilePath(String path, boolean directory) { super(path, directory); }

  @Override
  public VirtualFile getVirtualFile() { return null; }
}
