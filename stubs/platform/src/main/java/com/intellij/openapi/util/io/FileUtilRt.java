// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtilRt {
  public static String getRelativePath(String basePath, String filePath, char separator) {
    String rel = Paths.get(basePath).relativize(Paths.get(filePath)).toString();
    return rel.replace(File.separatorChar, separator);
  }

  public static String getRelativePath(File base, File file) {
    return getRelativePath(base.getAbsolutePath(), file.getAbsolutePath(), File.separatorChar);
  }

  public static String loadFile(File file, String encoding) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), encoding);
  }
}
