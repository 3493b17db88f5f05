// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.vcsUtil.VcsUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file at a revision, read by a VCS program's command run in a folder; without a command, the file on disk. */
public class VcsContentRevision implements ContentRevision {
  private final FilePath myFile;
  private final VcsRevisionNumber myNumber;
  private final File myDir;
  private final String[] myCommand;

  public VcsContentRevision(FilePath file, VcsRevisionNumber number, File dir, String... command) {
    myFile = file;
    myNumber = number;
    myDir = dir;
    myCommand = command;
  }

  @Override
  public String getContent() throws VcsException {
    if (myCommand.length > 0) return VcsUtil.execute(myDir, myCommand);
    try {
      return Files.readString(myFile.getIOFile().toPath());
    }
    catch (IOException e) {
      throw new VcsException(e);
    }
  }

  @Override
  public FilePath getFile() { return myFile; }

  @Override
  public VcsRevisionNumber getRevisionNumber() { return myNumber; }
}
