/*
 * Adapts a Perforce VCS to the plugin's VcsSupport contract. createVcsSupport builds a
 * MyVcsSupport only for PerforceVcs, and that object loads submitted change lists through
 * PerforceRunner and turns them into revision infos. Loading history from head first reads the
 * file's have revision with 'p4 cstat', then asks for change lists up to that revision. Lookups by
 * commit id go in chunks of five, one path@n,@n spec per id. Commit dates are re-read in the
 * server's time zone, which is fetched once from 'p4 info' and cached under a lock; a VcsException
 * thrown inside a non-cancelable section is carried out in a TempException and rethrown.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.DefaultRepositoryLocation;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.versionBrowser.ChangeBrowserSettings;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.IdeaApiConnectorImpl;
import com.jetbrains.upsource.idea.util.TempException;
import com.jetbrains.upsource.idea.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.perforce.application.PerforceVcs;
import org.jetbrains.idea.perforce.perforce.ExecResult;
import org.jetbrains.idea.perforce.perforce.P4File;
import org.jetbrains.idea.perforce.perforce.PerforceChangeList;
import org.jetbrains.idea.perforce.perforce.PerforceRunner;
import org.jetbrains.idea.perforce.perforce.connections.P4Connection;
import org.jetbrains.idea.perforce.perforce.connections.PerforceConnectionManager;

public class PerforceSupportProvider extends VcsSupportProvider {
  private static final Logger LOG = Logger.getInstance(PerforceSupportProvider.class);

  private static class MyVcsSupport extends TraditionalVcsSupport<PerforceVcs> {
    /**
     * Only a DefaultRepositoryLocation gives the URL that doLoadCommitsFromHead needs; with any
     * other kind it returns null.
     */
    @NotNull private final RepositoryLocation myRepositoryLocation;
    /**
     * Guards the lazy lookup of myServerTimeZone so that concurrent commit loads share one 'p4
     * info' result.
     */
    @NotNull private final Object myServerTimeZoneLock = new Object();
    private String myServerTimeZone;

    public MyVcsSupport(@NotNull PerforceVcs vcs, @NotNull VirtualFile vcsRoot,
                        @NotNull CommittedChangesProvider<?, ?> ccp, @NotNull RepositoryLocation repositoryLocation) {
      super(vcs, vcsRoot, ccp);
      myRepositoryLocation = repositoryLocation;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public List<CommittedChangeList> doLoadCommitsFromHead(@NotNull File file, int maxCount) throws VcsException {
      // Null here means the location kind is not handled, not that there are no commits.
      if (!(myRepositoryLocation instanceof DefaultRepositoryLocation)) {
        return null;
      }

      final PerforceRunner runner = PerforceRunner.getInstance(getProject());
      // Null when no Perforce connection serves the file; otherwise the raw text after "...
      // change" in the cstat output.
      final String currentRevisionStr = getCurrentRevision(runner, getProject(), P4File.create(file));
      if (currentRevisionStr == null) {
        return null;
      }
      final long currentRevision;
      try {
        // The text keeps the space after the prefix, so trimming is required: " 1234" becomes
        // 1234, while parsing " 1234" directly would throw.
        currentRevision = Long.parseLong(currentRevisionStr.trim());
      }
      catch (NumberFormatException e) {
        LOG.error(e);
        return null;
      }

      final String url = ((DefaultRepositoryLocation)myRepositoryLocation).getURL();
      final Ref<List<PerforceChangeList>> changeListsRef = Ref.create();
      try {
        // If the project is already disposed the query is skipped, the ref stays unset and the
        // method returns null.
        ProgressManager.getInstance().executeNonCancelableSection((Runnable)() -> {
          if (!getProject().isDisposed()) {
            try {
              final ChangeBrowserSettings settings = new ChangeBrowserSettings();
              // Filters the history by the file's have revision so that only changes up to the
              // synced state come back, capped at maxCount.
              settings.USE_CHANGE_BEFORE_FILTER = true;
              settings.CHANGE_BEFORE = Long.toString(currentRevision);
              //noinspection ConstantConditions
              changeListsRef.set(runner.getSubmittedChangeLists(null, null, P4File.create(new File(url)), settings, maxCount, true));
            }
            catch (VcsException e) {
              // The Runnable cannot throw the checked VcsException, so it is wrapped here and
              // unwrapped in the catch below.
              throw new TempException(e);
            }
          }
        });
      }
      catch (TempException e) {
        // Only a VcsException cause is rethrown; otherwise execution goes on with whatever the ref
        // holds.
        final Exception exception = e.getException();
        if (exception instanceof VcsException) {
          throw (VcsException)exception;
        }
      }

      final List<PerforceChangeList> changeLists = changeListsRef.get();
      // The identity mapping only widens the element type from PerforceChangeList to
      // CommittedChangeList.
      return changeLists == null ? null : ContainerUtil.map(changeLists, Util.selfFunction());
    }

    private List<PerforceChangeList> getPerforceSubmittedChangeLists(@NotNull Project project,
                                                                     @NotNull VirtualFile vcsRoot,
                                                                     @NotNull long[] revNumbers)
      throws VcsException {
      final P4Connection connection = PerforceConnectionManager.getInstance(project).getConnectionForFile(vcsRoot);
      if (connection == null) {
        // Unlike the time-zone lookup, a missing connection is an error here.
        throw new VcsException("Can not find connection for " + vcsRoot.getPath());
      }
      final P4File p4File = P4File.create(vcsRoot);
      final List<String> fileSpecs = new ArrayList<>();
      for (long revisionNumber : revNumbers) {
        fileSpecs.add(p4File.getRecursivePath() + '@' + revisionNumber + ",@" + revisionNumber);
      }
      return PerforceRunner.getInstance(project).getSubmittedChangeLists(connection, null, null, 0, true, fileSpecs);
    }

    @NotNull
    @Override
    protected Map<String, CommittedChangeList> loadChangeListsForCommits(@NotNull List<String> commitIds) throws VcsException {
      // Each chunk starts a p4 process, so this must not run on the dispatch thread.
      Util.assertNotDispatchThread();
      // With 12 ids the chunks are [0,5), [5,10) and [10,12), giving three queries; with 5 or
      // fewer ids a single query is made without the merge map.
      final int chunkSize = 5;
      if (commitIds.size() <= chunkSize) {
        return doLoadChangeListsForCommits(myVcsRoot, commitIds);
      }
      final Map<String, CommittedChangeList> result = new HashMap<>();
      for (int i = 0; i < commitIds.size(); i += chunkSize) {
        // subList is a view, so commitIds must not change while the loop runs.
        final List<String> chunk = commitIds.subList(i,  Math.min(i + chunkSize, commitIds.size()));
        final Map<String, CommittedChangeList> resultForChunk = doLoadChangeListsForCommits(myVcsRoot, chunk);
        // If two chunks return the same change number, the later chunk's entry replaces the
        // earlier one.
        result.putAll(resultForChunk);
      }

      return result;
    }

    @NotNull
    private Map<String, CommittedChangeList> doLoadChangeListsForCommits(@NotNull final VirtualFile vcsRoot,
                                                                                @NotNull final List<String> commitIds) throws VcsException {
      if (commitIds.isEmpty()) {
        return Collections.emptyMap();
      }
      // One id that is not a number fails the whole chunk with a VcsException.
      final long[] revNumbers = new long[commitIds.size()];
      int i = 0;
      for (String commitId : commitIds) {
        try {
          revNumbers[i++] = Long.parseLong(commitId);
        }
        catch (NumberFormatException e) {
          throw new VcsException(e);
        }
      }
      final Ref<List<PerforceChangeList>> changeListsRef = Ref.create();
      try {
        ProgressManager.getInstance().executeNonCancelableSection(() -> {
          try {
            changeListsRef.set(getPerforceSubmittedChangeLists(getProject(), vcsRoot, revNumbers));
          }
          catch (VcsException e) {
            throw new TempException(e);
          }
        });
      }
      catch (TempException e) {
        final Exception exception = e.getException();
        if (exception instanceof VcsException) {
          throw (VcsException)exception;
        }
      }

      final List<PerforceChangeList> changeLists = changeListsRef.get();
      // Ids with no matching change list are simply absent from the map.
      if (changeLists == null || changeLists.isEmpty()) {
        return Collections.emptyMap();
      }

      final Map<String, CommittedChangeList> result = new HashMap<>();
      for (PerforceChangeList changeList : changeLists) {
        // The key is the canonical decimal form of the change number, so the id "007" is parsed to
        // 7 and comes back under the key "7", not "007".
        final String key = Long.toString(changeList.getNumber());
        // keep only the first change list for each number
        if (!result.containsKey(key)) result.put(key, changeList);
      }
      return result;
    }

    @Nullable
    private Date getCommitDate(@NotNull final CommittedChangeList changeList, @NotNull final String serverTimeZone) {
      // The commit date is printed as wall-clock text in the JVM's default zone, then parsed again
      // with the server offset appended. The same clock fields are thus read as server-local time:
      // a time shown as 10:00:00 with offset +0200 becomes the instant 08:00:00 UTC.
      final Date date = changeList.getCommitDate();
      if (date == null) {
        return null;
      }
      final String pattern = "yyyy/MM/dd HH:mm:ss";
      final String s = new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
      try {
        return new SimpleDateFormat(pattern + " Z", Locale.ENGLISH).parse(s + ' ' + serverTimeZone);
      }
      catch (ParseException e) {
        LOG.error(e);
        return null;
      }
    }

    @NotNull
    @Override
    public Map<CommittedChangeList, VcsRevisionFullInfo> convertToVcsRevisionFullInfos(@NotNull final Collection<CommittedChangeList> changeLists)
      throws VcsException {
      // Without a server zone no change list gets an info, so an empty map is returned.
      final String serverTimeZone = getServerTimeZone();
      if (serverTimeZone == null) {
        return Collections.emptyMap();
      }
      final Map<CommittedChangeList, VcsRevisionFullInfo> result = new HashMap<>();
      for (CommittedChangeList cl : changeLists) {
        final String commitId = Long.toString(cl.getNumber());
        final Date commitDate = getCommitDate(cl, serverTimeZone);
        // Change lists with no commit date, or whose date cannot be re-parsed, are left out of the
        // result.
        final VcsRevisionFullInfo fullInfo =
          commitDate == null
          ? null
          : createVcsRevisionFullInfo(commitId, commitDate, cl.getCommitterName(), cl.getComment(), cl);
        if (fullInfo != null) {
          result.put(cl, fullInfo);
        }
      }
      return result;
    }

    @Nullable
    private String getServerTimeZone() throws VcsException {
      Util.assertNotDispatchThread();
      synchronized (myServerTimeZoneLock) { // do not launch multiple 'p4 info' processes during loading commits information
        // A null result is not cached, so after a failed lookup each later call runs 'p4 info'
        // again.
        if (myServerTimeZone == null) {
          myServerTimeZone = doGetServerTimeZone();
        }
        return myServerTimeZone;
      }
    }

    @Nullable
    private String doGetServerTimeZone() throws VcsException {
      final P4Connection p4Connection = PerforceConnectionManager.getInstance(getProject()).getConnectionForFile(myVcsRoot);
      if (p4Connection == null) {
        // A missing connection yields null rather than an exception, and
        // convertToVcsRevisionFullInfos then returns an empty map.
        return null;
      }
      final Ref<Map<String, List<String>>> infoMapRef = Ref.create();
      try {
        ProgressManager.getInstance().executeNonCancelableSection((Runnable)() -> {
          try {
            infoMapRef.set(PerforceRunner.getInstance(getProject()).getInfo(p4Connection));
          }
          catch (VcsException e) {
            throw new TempException(e);
          }
        });
      }
      catch (TempException e) {
        final Exception exception = e.getException();
        if (exception instanceof VcsException) {
          throw (VcsException)exception;
        }
      }
      final Map<String, List<String>> infoMap = infoMapRef.get();
      if (infoMap == null) {
        LOG.debug(new Exception("cannot compute p4 info"));
        return null;
      }
      // Only the first 'Server date:' value is used.
      final List<String> serverDate = infoMap.get("Server date:");
      if (serverDate == null || serverDate.isEmpty()) {
        LOG.debug(new Exception("cannot get server date from p4 info"));
        return null;
      }
      final Matcher matcher = DATE_FORMAT.matcher(serverDate.get(0));
      if (!matcher.matches() || matcher.groupCount() <= 0) {
        LOG.debug(new Exception("cannot parse server date got from p4 info"));
        return null;
      }
      // Group 1 is the signed numeric offset, such as "-0700", which getCommitDate appends for its
      // "Z" pattern field.
      return matcher.group(1);
    }
  }

  /**
   * Matches a value of date, time, signed offset and zone word separated by whitespace; only the
   * offset is captured, the zone word is ignored.
   */
  @NotNull
  private static final Pattern DATE_FORMAT = Pattern.compile("\\d+/\\d+/\\d+\\s+\\d+:\\d+:\\d+\\s([+-]\\d+)\\s+\\w+");


  @Nullable
  @Override
  public VcsSupport<?> createVcsSupport(@NotNull Project project, @NotNull VirtualFile vcsRoot, @NotNull final AbstractVcs vcs) {
    if (vcs instanceof PerforceVcs) {
      // TraditionalVcsSupport supplies the committed-changes provider and the repository location
      // to this factory.
      return TraditionalVcsSupport.createVcsSupport(vcsRoot, vcs, (ccp, repositoryLocation) -> new MyVcsSupport((PerforceVcs)vcs, vcsRoot, ccp, repositoryLocation));
    }
    return null;
  }

  @Nullable
  @Override
  public VirtualFile getVcsRoot(@NotNull CommittedChangeList changeList) {
    // Only a PerforceChangeList can yield a connection; its working directory is taken as the VCS
    // root.
    final P4Connection p4Connection =
      changeList instanceof PerforceChangeList
      ? IdeaApiConnectorImpl.getInstance().getP4Connection((PerforceChangeList)changeList)
      : null;
    if (p4Connection == null) {
      return null;
    }
    final String workingDirPath = p4Connection.getWorkingDir();
    // Null if the directory is not found in the local file system.
    return workingDirPath == null ? null : LocalFileSystem.getInstance().findFileByPath(workingDirPath);
  }

  @Nullable
  private static String getCurrentRevision(@NotNull PerforceRunner runner, @NotNull Project project, @NotNull P4File file) throws VcsException {
    final P4Connection connection = PerforceConnectionManager.getInstance(project).getConnectionForFile(file);
    if (connection == null) {
      return null;
    }
    final Ref<ExecResult> resultRef = Ref.create();
    // Runs "p4 cstat <recursive path>#have" for the file, so the output describes the changes that
    // the workspace has synced.
    ProgressManager.getInstance().executeNonCancelableSection((Runnable)() ->
                                                                resultRef.set(runner.executeP4Command(new String[]{"cstat", file.getRecursivePath() + "#have" },
                                                                                                      connection)));
    return parseCstatResult(connection, runner, resultRef.get());
  }

  @Nullable
  private static String parseCstatResult(P4Connection connection, PerforceRunner runner, ExecResult result)
    throws VcsException {
    // A failed command is raised as a VcsException here, before its output is read.
    runner.checkError(result, connection);
    String stdout = result.getStdout();
    BufferedReader reader = new BufferedReader(new StringReader(stdout));
    String revisionNumberStr = null;
    try {
      String s;
      // Every line that starts with the prefix overwrites the previous value, so the last one
      // wins: "... change 100" followed by "... change 105" gives " 105".
      while ((s = reader.readLine()) != null) {
        final String prefix = "... change";
        if (s.startsWith(prefix)) {
          String suffix = s.substring(prefix.length());
          if (suffix.length() > 0) {
            revisionNumberStr = suffix;
          }
        }
      }
    }
    catch (IOException e) {
      LOG.error(e);
    }
    return revisionNumberStr;
  }
}
