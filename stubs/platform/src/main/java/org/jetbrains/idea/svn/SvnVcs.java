// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.idea.svn.api.ClientFactory;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;
import org.jetbrains.idea.svn.api.Url;
import org.jetbrains.idea.svn.history.LogEntry;
import org.jetbrains.idea.svn.history.SvnChangeList;
import org.jetbrains.idea.svn.history.SvnRepositoryLocation;
import org.jetbrains.idea.svn.info.Info;
import org.w3c.dom.Element;

/** Subversion through the svn program. */
public class SvnVcs extends AbstractVcs {
  public SvnVcs(Project project) { super(project, "Subversion"); }

  public Info getInfo(File file) {
    try {
      return new Info(Revision.of(Long.parseLong(((Element)SvnUtil.svn("info", "--xml", file.getPath()).getElementsByTagName("entry").item(0)).getAttribute("revision"))));
    }
    catch (VcsException e) {
      return null;
    }
  }

  /**
   * This stub ignores the file and always gives a new factory, unlike the Subversion plug-in,
   * which picks the factory for the file's working copy.
   */
  public ClientFactory getFactory(File file) { return new ClientFactory(); }

  /**
   * This stub gives a new, empty mapping on each call, unlike the Subversion plug-in, which keeps
   * one mapping per project.
   */
  public SvnFileUrlMapping getSvnFileUrlMapping() { return new SvnFileUrlMapping(); }

  @Override
  public VcsRevisionNumber parseRevisionNumber(String revision) throws VcsException {
    try {
      Long.parseLong(revision);
    }
    catch (NumberFormatException e) {
      throw new VcsException(e);
    }
    return super.parseRevisionNumber(revision);
  }

  /** A root's location is its URL; one change list is read by svn log. */
  @Override
  public CommittedChangesProvider<SvnChangeList, ChangeBrowserSettings> getCommittedChangesProvider() {
    return new CommittedChangesProvider<>() {
      @Override
      public SvnRepositoryLocation getLocationFor(FilePath root) {
        try {
          return new SvnRepositoryLocation(new Url(SvnUtil.text(SvnUtil.svn("info", "--xml", root.getPath()), "url")), root);
        }
        catch (VcsException e) {
          return null;
        }
      }

      @Override
      public Pair<SvnChangeList, FilePath> getOneList(VirtualFile file, VcsRevisionNumber number) throws VcsException {
        FilePath path = VcsUtil.getFilePath(file);
        SvnRepositoryLocation location = getLocationFor(path);
        Url root = location == null ? null : SvnUtil.getRepositoryRoot(SvnVcs.this, location.toSvnUrl());
        Revision revision = Revision.of(Long.parseLong(number.asString()));
        List<LogEntry> entries = new ArrayList<>();
        getFactory(path.getIOFile()).createHistoryClient().doLog(Target.on(path.getIOFile()), revision, revision, false, true, false, 1, null, entries::add);
        return root == null || entries.isEmpty() ? null : Pair.create(new SvnChangeList(SvnVcs.this, location, entries.get(0), root), path);
      }
    };
  }
}
