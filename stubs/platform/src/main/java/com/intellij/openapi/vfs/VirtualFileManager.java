// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vfs;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static VirtualFileManager getInstance() { return INSTANCE; }

  public VirtualFile findFileByUrl(String url) {
    // Only file URLs resolve here; the platform also resolves jar and other protocols.
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(VfsUtil.urlToPath(url)) : null;
  }
}
