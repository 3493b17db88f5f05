// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import org.zmlx.hg4idea.util.HgUtil;

/** A file at a Mercurial revision, read by hg cat. */
public class HgContentRevision implements ContentRevision {
  private final HgFile myHgFile;
  private final HgRevisionNumber myRevisionNumber;

  public HgContentRevision(HgFile hgFile, HgRevisionNumber revisionNumber) {
    myHgFile = hgFile;
    myRevisionNumber = revisionNumber;
  }

  @Override
  public String getContent() throws VcsException { return HgUtil.hg(myHgFile.getRepo(), "cat", "-r", myRevisionNumber.getChangeset(), myHgFile.getFile().getPath()); }

  @Override
  public FilePath getFile() { return new LocalFilePath(myHgFile.getFile().getPath(), false); }

  @Override
  public VcsRevisionNumber getRevisionNumber() { return myRevisionNumber; }
}
