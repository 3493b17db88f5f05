// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util.io;

import com.intellij.util.Processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil extends FileUtilRt {
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }

  public static String toSystemDependentName(String path) { return path.replace('/', File.separatorChar).replace('\\', File.separatorChar); }

  public static String toCanonicalPath(String path) { return toCanonicalPath(path, File.separatorChar); }

  public static String toCanonicalPath(String path, char separator) {
    if (path == null || path.isEmpty()) return path;
    return toSystemIndependentName(Paths.get(path.replace(separator, '/')).normalize().toString());
  }

  public static boolean isAncestor(String ancestor, String file, boolean strict) {
    return isAncestor(new File(ancestor), new File(file), strict);
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    java.nio.file.Path a = ancestor.toPath().normalize(), f = file.toPath().normalize();
    return f.startsWith(a) && !(strict && f.equals(a));
  }

  public static boolean extensionEquals(String fileName, String extension) {
    return fileName.toLowerCase().endsWith("." + extension.toLowerCase());
  }

  public static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) delete(child);
    }
    return file.delete() || !file.exists();
  }

  /**
   * The suffix is ignored, unlike the platform, which adds it to the directory name.
   */
  public static File createTempDirectory(String prefix, String suffix) throws IOException {
    return Files.createTempDirectory(prefix).toFile();
  }

  public static void writeToFile(File file, byte[] content, boolean append) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    try (OutputStream stream = new FileOutputStream(file, append)) {
      stream.write(content);
    }
  }

  public static boolean processFilesRecursively(File root, Processor<File> processor) {
    if (!processor.process(root)) return false;
    File[] children = root.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!processFilesRecursively(child, processor)) return false;
      }
    }
    return true;
  }
}
