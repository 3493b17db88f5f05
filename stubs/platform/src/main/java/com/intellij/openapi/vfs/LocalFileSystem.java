// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() { return INSTANCE; }

  public VirtualFile findFileByPath(String path) {
    File file = new File(path);
    if (!file.exists()) return null;
    String canonical = VfsUtil.toSystemIndependent(file.toPath().normalize().toAbsolutePath().toString());
    // A new file per call, compared by path, where the platform returns its one cached file for a
    // path.
    return new VirtualFile() {
      @Override
      public String getName() { return file.getName(); }

      @Override
      public String getPath() { return canonical; }

      @Override
      public boolean isDirectory() { return file.isDirectory(); }

      @Override
      public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((VirtualFile)o).getPath().equals(canonical); }

      @Override
      public int hashCode() { return canonical.hashCode(); }
    };
  }
}
