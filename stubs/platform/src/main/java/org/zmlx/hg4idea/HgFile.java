// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;

public class HgFile {
  private final VirtualFile myRepo;
  private final File myFile;

  public HgFile(VirtualFile repo, File file) {
    myRepo = repo;
    myFile = file;
  }

  public VirtualFile getRepo() { return myRepo; }

  public File getFile() { return myFile; }
}
