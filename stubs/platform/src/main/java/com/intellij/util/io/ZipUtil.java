// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
  /**
   * The filter is ignored, so every entry is extracted.
   */
  public static void extract(File zipFile, File outputDir, FilenameFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        File file = new File(outputDir, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        }
        else {
          file.getParentFile().mkdirs();
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
