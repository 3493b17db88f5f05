// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
  /**
   * Compares path text, while the platform walks the file's parents.
   */
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    String a = ancestor.getPath(), f = file.getPath();
    if (f.equals(a)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    String a = ancestor.getPath(), rel = file.getPath().substring(a.length());
    if (rel.startsWith("/")) rel = rel.substring(1);
    return rel.replace('/', separator);
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) { return getRelativePath(file, ancestor, '/'); }

  static String toSystemIndependent(String path) { return path.replace('\\', '/'); }
}
