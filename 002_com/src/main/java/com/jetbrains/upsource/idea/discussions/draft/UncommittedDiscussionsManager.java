/*
 * Keeps discussions written against uncommitted local file text and posts them to the server once
 * a matching server revision of the file can be found. Discussions and drafts live in maps keyed
 * by project-relative path. Next to each tracked file a UTF-8 copy of its text is stored, so later
 * edits can shift the stored ranges by diffing the old copy against the new text. Commit passes
 * start on the dispatch thread from initialize, from change-list removals and from revision-cache
 * changes; two flags let only one pass run at a time. Each pass resolves files and a connector,
 * then does the network work on a pooled thread, records one problem message per file, removes
 * what was posted and notifies listeners.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.ChangeListAdapter;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.TextRangeInterpolator;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.CommentDescriptor;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.DiscussionsUtil;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.UpsourceProjectService;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State goes through the platform's workspace storage as the element built by getState; only the
 * committed-discussion map is written there, so drafts and problem messages are not kept across
 * restarts.
 */
@State(name = "UncommittedDiscussionsManager", storages = {@Storage("$WORKSPACE_FILE$")})
public class UncommittedDiscussionsManager extends UpsourceProjectService implements PersistentStateComponent<Element> {
    private static final Logger LOG = Logger.getInstance(UncommittedDiscussionsManager.class);
    private static final String DISCUSSIONS_LIST_TAG_NAME = "discussions_list";
    private static final String PATH_ATTRIBUTE_NAME = "path";
    private static final String DISCUSSION_TAG_NAME = "discussion";

    // The lock is static, so it is shared by every project's manager; it guards both the writing
    // and the reading of local copies, including the static loadLocalCopy.
    private static final Object LOCAL_COPIES_LOCK = new Object();

    // Keys are relative paths with '/' separators, the form removeObsoleteLocalCopies rebuilds
    // from file names. The lists are plain ArrayLists and change only inside synchronized methods,
    // so outside callers should read copies through getDiscussions.
    private final Map<String, List<UncommittedFileDiscussionData>> myRelPath2DiscussionMap = new ConcurrentHashMap<String, List<UncommittedFileDiscussionData>>();
    // There is at most one draft per path; setDraftDiscussion replaces any earlier draft, and its
    // range is never shifted by updateTextRanges.
    private final Map<String, DraftDiscussionData> myRelPath2DraftDiscussion = new ConcurrentHashMap<String, DraftDiscussionData>();
    // Holds the problem message from the last commit pass for each path, and has no entry when
    // there was no problem. It is written from the pooled thread and read by getProblem without
    // the monitor.
    private final Map<String, String> myRelPath2Problem = new ConcurrentHashMap<String, String>();
    private final List<UncommittedDiscussionManagerListener> myListeners = Collections.synchronizedList(new ArrayList<UncommittedDiscussionManagerListener>());
    // Set when a commit request arrives while a pass is running, so that exactly one more pass
    // follows however many requests came in meanwhile.
    private boolean myOneMoreCommittingScheduled;
    // True from the start of a pass until its runAfter callback runs, which may happen on a later
    // dispatch-thread event.
    private boolean myInCommittingNow;

    public UncommittedDiscussionsManager(@NotNull Project project) {
        super(project);
    }

    // Drops discussions that have no comments or an empty range, because commitDiscussion refuses
    // an empty range and such entries would never leave. It also drops path entries whose lists
    // end up empty, and drafts with empty ranges. Listeners are not notified here.
    public synchronized void removeEmptyAndInvalidDiscussions() {
        for(Iterator<List<UncommittedFileDiscussionData>> listsIterator = myRelPath2DiscussionMap.values().iterator(); listsIterator.hasNext();) {
            List<UncommittedFileDiscussionData> list = listsIterator.next();
            for (Iterator<UncommittedFileDiscussionData> iterator1 = list.iterator(); iterator1.hasNext();) {
                UncommittedFileDiscussionData data = iterator1.next();
                if (data.getCommentsList().isEmpty() || data.getTextRange().isEmpty())
                    iterator1.remove();
            }
            // An empty list is removed so that getRelativePaths does not offer the path to a
            // commit pass.
            if (list.isEmpty())
                listsIterator.remove();
        }
        for(Iterator<DraftDiscussionData> iterator2 = myRelPath2DraftDiscussion.values().iterator(); iterator2.hasNext();) {
            DraftDiscussionData data = iterator2.next();
            if(data.getTextRange().isEmpty())
                iterator2.remove();
        }
    }

    @Override
    public void initialize() {
        // A removal batch triggers a pass only when one of its changes has no file or a file that
        // has returned to NOT_CHANGED, since then server revisions may now match the local text.
        ChangeListManager.getInstance(myProject).addChangeListListener(new ChangeListAdapter() {
            @Override
            public void changesRemoved(Collection<Change> changes, ChangeList fromList) {
                for (Change change : changes) {
                    VirtualFile file = change.getVirtualFile();
                    if (file != null && ChangeListManager.getInstance(myProject).getStatus(file) != FileStatus.NOT_CHANGED) continue;
                    // The pass is deferred through invokeLater because tryToCommitAllDiscussions
                    // asserts the dispatch thread, and this callback may run elsewhere.
                    Util.invokeLater(new Runnable() {
                        public void run() {
                            tryToCommitAllDiscussions();
                        }
                    });
                    // One qualifying change is enough, so a batch schedules at most one pass.
                    break;
                }
            }
        });

        
        final UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(myProject);
        // Without a revisions cache, neither the revision listener nor the first pass below is set
        // up.
        if(urc == null) return;
        urc.addSuitableRevisionsChangedListener(new Runnable() {
            @Override
            public void run() {
                tryToCommitAllDiscussions();
            }
        });

        // Runs directly, so initialize itself has to be called on the dispatch thread.
        tryToCommitAllDiscussions();
    }

    public synchronized void tryToCommitAllDiscussions() {
        ApplicationManager.getApplication().assertIsDispatchThread();
        if (myProject.isDisposed()) return;

        // A pass is already running; only the flag is set, and the running pass's callback starts
        // the next one.
        if (myInCommittingNow) {
            myOneMoreCommittingScheduled = true;
            return;
        }
        myInCommittingNow = true;
        // runAfter runs synchronously on the early exits of doTryToCommitAllDiscussions, and
        // otherwise later on the dispatch thread after the pooled work ends.
        doTryToCommitAllDiscussions(new Runnable() {
            @Override
            public void run() {
                myInCommittingNow = false;
                if (myOneMoreCommittingScheduled) {
                    myOneMoreCommittingScheduled = false;
                    // The follow-up pass reads the paths afresh, so discussions added during the
                    // previous pass are included.
                    tryToCommitAllDiscussions();
                }
            }
        });
    }

    // Every exit must call runAfter exactly once. If it were skipped, myInCommittingNow would stay
    // true and every later request would only set the scheduled flag.
    private void doTryToCommitAllDiscussions(@NotNull final Runnable runAfter) {
        final List<String> relativePaths = getRelativePaths();
        if (relativePaths.isEmpty()) {
            runAfter.run();
            return;
        }


        final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
        final VirtualFile projectDir = settings != null ? settings.getProjectRoot() : null;
        final String projectId = settings != null ? settings.getProjectId() : null;
        // Without a project root or a non-empty project id there is nothing to resolve paths or
        // post against, so the pass ends at once.
        if (projectDir == null || projectId == null || projectId.isEmpty()) {
            runAfter.run();
            return;
        }

        AuthManager.getUpsourceConnector(myProject, new Consumer<UpsourceConnector>() {
            @Override
            public void consume(final UpsourceConnector client) {
                // The connector callback may deliver null, for example when no server session is
                // available; the pass then ends with no problem recorded.
                if (client == null) {
                    runAfter.run();
                    return;
                }

                final Map<VirtualFile, String> file2relPath = new HashMap<VirtualFile, String>();
                for (String relPath : relativePaths) {
                    // Paths whose files no longer exist are skipped, and their discussions and
                    // problem entries stay as they were.
                    VirtualFile f = projectDir.findFileByRelativePath(relPath);
                    if(f != null)
                        file2relPath.put(f, relPath);
                }

                if(file2relPath.isEmpty()) {
                    runAfter.run();
                    return;
                }
                // Network calls run on a pooled thread; the finally block hands runAfter back to
                // the dispatch thread even when committing throws.
                Util.executeOnPooledThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            commitAllDiscussions(client, projectId, file2relPath);
                        }
                        finally {
                            Util.invokeLater(runAfter);
                        }
                    }
                });
            }
        }, false);
    }

    // Decides, for each file, whether it can be committed or which problem to record. Unchanged or
    // modified files with a known revision and readable text go on to commitDiscussionsInFile.
    // Other statuses, or a missing revision, record a problem. When the local text, the server
    // revision id or the server text cannot be had, the problem ends up null, which clears any
    // older message.
    private void commitAllDiscussions(@NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull Map<VirtualFile, String> file2relPath) {
        UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(myProject);
        UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
        if(urc == null || settings == null) return;
        // The server charset is used to render the local text the way the server stores it before
        // the two texts are compared.
        Charset upsourceCharset = connector.getUpsourceCharset(projectId, new LoggingThrowableConsumer(LOG));
        for(Map.Entry<VirtualFile, String> entry : file2relPath.entrySet()) {
            // Stops as soon as the project is disposed; files not yet visited keep their earlier
            // problem entries.
            if(myProject.isDisposed()) break;
            VirtualFile f = entry.getKey();
            String relPath = entry.getValue();
            UpsourceRevisionsCache.MyUpsourceRevisionInfo revisionInfo = urc.findSuitableUpsourceRevisionForFile(connector, f);
            String problem = null;
            FileStatus status = ChangeListManager.getInstance(myProject).getStatus(f);
            boolean modified = status == FileStatus.MODIFIED;
            // Only NOT_CHANGED and MODIFIED files may be committed; any other status, such as an
            // added file, gets the changed-locally problem.
            if (status != FileStatus.NOT_CHANGED && !modified)
                problem = UpsourceBundle.message("file.changed.locally.problem");
            else if (revisionInfo == null)
                problem = UpsourceBundle.message("revision.not.found.in.upsource.problem");
            else {
                String localFileContent = Util.getVirtualFileContent(myProject, f);
                if (localFileContent != null) {
                    String upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, revisionInfo.getVcsRevisionId());
                    String fileId = settings.relativePathToFileId(relPath);
                    if (upsourceRevisionId != null) {
                        String upsourceFileContent = connector.getFileContent(projectId, upsourceRevisionId, fileId);
                        // The server text must exist. For an unmodified file whose matched
                        // revision is not the newest in VCS, it must also equal the local text
                        // rendered in the server charset. Modified files skip this check because
                        // their differences are mapped per discussion later.
                        if (upsourceFileContent == null || !modified && !revisionInfo.isLatestInVcs() && !upsourceFileContent.equals(Util.presentInCharset(localFileContent, f.getCharset(), upsourceCharset)))
                            problem = UpsourceBundle.message("revision.not.found.in.upsource.problem");
                        else {
                            problem = commitDiscussionsInFile(connector, projectId, upsourceRevisionId, relPath, fileId, localFileContent, upsourceFileContent, modified);
                        }
                    }
                }
            }
            if(problem == null)
                myRelPath2Problem.remove(relPath);
            else
                myRelPath2Problem.put(relPath, problem);
        }
    }

    @Nullable
    public static UncommittedDiscussionsManager getInstance(@NotNull final Project project) {
        // Service lookup runs inside a read action and gives null for a disposed project, so
        // callers must handle null.
        return ApplicationManager.getApplication().runReadAction(new Computable<UncommittedDiscussionsManager>() {
            @Nullable
            public UncommittedDiscussionsManager compute() {
                return project.isDisposed() ? null : ServiceManager.getService(project, UncommittedDiscussionsManager.class);
            }
        });
    }

    // Purges copies of paths no longer tracked before writing, so the file written here survives
    // even if its path is not yet a key, as in setDraftDiscussion. The old file is deleted first,
    // and an IOException is thrown when that fails.
    private void saveLocalCopy(@NotNull String relativePath, @NotNull String text) throws IOException {
        synchronized (LOCAL_COPIES_LOCK) {
            UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
            String projectDirPath = settings != null ? settings.getProjectRootPath() : null;
            // With no project root no copy is written, and updateTextRanges later leaves ranges
            // unshifted because it finds no copy.
            if (projectDirPath == null)
                return;
            removeObsoleteLocalCopies(projectDirPath);
            File file = getLocalCopyFile(projectDirPath, relativePath);
            if (file.exists() && !FileUtil.delete(file))
                throw new IOException("Cannot delete file " + file.getPath());
            // Written as UTF-8 to match the charset that loadLocalCopy reads with.
            FileUtil.writeToFile(file, text.getBytes(CharsetToolkit.UTF8_CHARSET), false);
        }
    }

    // Walks the project's copy directory and deletes every file whose relative path is neither a
    // discussion key nor a draft key. Files are collected first and deleted after the walk, and
    // directories are never deleted.
    private void removeObsoleteLocalCopies(@NotNull String projectDirPath) {
        final File dir = getLocalCopiesDirOsPathForProject(projectDirPath);
        final List<File> filesToDelete = new ArrayList<File>();
        FileUtil.processFilesRecursively(dir, new Processor<File>() {
            public boolean process(File file) {
                if (!file.isFile())
                    return true;
                String relPath = FileUtilRt.getRelativePath(dir, file);
                String key = relPath == null ? null : FileUtil.toSystemIndependentName(relPath);
                List<UncommittedFileDiscussionData> list = key == null ? null : myRelPath2DiscussionMap.get(key);
                DraftDiscussionData data = key == null ? null : myRelPath2DraftDiscussion.get(key);
                if (list == null && data == null)
                    filesToDelete.add(file);
                return true;
            }
        });
        for (File file : filesToDelete) {
            FileUtil.delete(file);
        }
    }

    @Nullable
    public static String loadLocalCopy(@NotNull String projectDirPath, @NotNull String relativePath) throws IOException {
        synchronized (LOCAL_COPIES_LOCK) {
            File file = getLocalCopyFile(projectDirPath, relativePath);
            if (!file.exists()) {
                LOG.debug("file " + file.getPath() + " doesn't exist");
                return null;
            }
            return FileUtilRt.loadFile(file, "UTF-8");
        }
    }

    @NotNull
    private static File getLocalCopyFile(@NotNull String projectDirPath, @NotNull String relativePath) {
        return new File(getLocalCopiesDirOsPathForProject(projectDirPath), relativePath);
    }

    @NotNull
    private static File getLocalCopiesDirOsPathForProject(@NotNull String projectDirPath) {
        File dir = getLocalCopiesDirOsPath();
        String canonicalPath = FileUtil.toCanonicalPath(projectDirPath);
        String projectDirName = new File(projectDirPath).getName();
        // the hash of the canonical path keeps projects with equal directory names apart
        return new File(dir, projectDirName + "_" + Integer.toHexString(canonicalPath.hashCode()));
    }

    @NotNull
    private static File getLocalCopiesDirOsPath() {
        return new File(Util.getUpsourceSystemDirectoryOsPath(), "local_file_copies");
    }

    @NotNull
    public synchronized List<String> getRelativePaths() {
        return new ArrayList<String>(myRelPath2DiscussionMap.keySet());
    }

    @Nullable
    public synchronized List<UncommittedFileDiscussionData> getDiscussions(@NotNull String relativePath) {
        List<UncommittedFileDiscussionData> list = myRelPath2DiscussionMap.get(relativePath);
        return list != null ? new ArrayList<UncommittedFileDiscussionData>(list) : null;
    }

    @NotNull
    public Pair<List<UncommittedFileDiscussion>, DraftDiscussionData> loadDiscussions(@Nullable final UpsourceConnector connector, @NotNull String relativePath) {
        List<UncommittedFileDiscussionData> datas = getDiscussions(relativePath);
        List<UncommittedFileDiscussion> map = null;
        if (datas != null) {
            String userId = connector != null ? connector.getSomeOfCurrentUserIds(new NotifyingThrowableConsumer(myProject, LOG)) : null;
            final FullUserInfo currentUserInfo = userId != null ? connector.getUserInfo(userId, new NotifyingThrowableConsumer(myProject, LOG)) : null;
            map = ContainerUtil.map(datas, new Function<UncommittedFileDiscussionData, UncommittedFileDiscussion>() {
                @Override
                public UncommittedFileDiscussion fun(UncommittedFileDiscussionData data) {
                    return new UncommittedFileDiscussion(data, currentUserInfo);
                }
            });
        }
        return Pair.create(map, getDraftDiscussion(relativePath));
    }

    // Linear search over every path's list, matching discussion ids with equals.
    synchronized boolean containsDiscussion(@NotNull Object discussionId) {
        for (List<UncommittedFileDiscussionData> list : myRelPath2DiscussionMap.values()) {
            for (UncommittedFileDiscussionData data : list) {
                if (data.getDiscussionId().equals(discussionId))
                    return true;
            }
        }
        return false;
    }

    // Removes the id from every path, drops lists left empty and notifies listeners only if
    // something was removed.
    synchronized void removeDiscussion(@NotNull Object discussionId) {
        boolean removed = false;
        for (Iterator<List<UncommittedFileDiscussionData>> it1 = myRelPath2DiscussionMap.values().iterator(); it1.hasNext();) {
            List<UncommittedFileDiscussionData> list = it1.next();
            for (Iterator<UncommittedFileDiscussionData> it2 = list.iterator(); it2.hasNext();) {
                UncommittedFileDiscussionData d = it2.next();
                if (d.getDiscussionId().equals(discussionId)) {
                    it2.remove();
                    removed = true;
                }
            }
            if (list.size() == 0)
                it1.remove();
        }
        if (removed)
            fireDiscussionsChanged();
    }

    // Membership uses the data class's equals and hashCode; the path entry is dropped once its
    // list is empty.
    private synchronized void removeDiscussions(@NotNull String relativePath, @NotNull Set<UncommittedFileDiscussionData> set) {
        List<UncommittedFileDiscussionData> list = myRelPath2DiscussionMap.get(relativePath);
        boolean removed = false;
        if (list != null) {
            for (Iterator<UncommittedFileDiscussionData> it = list.iterator(); it.hasNext();) {
                UncommittedFileDiscussionData d = it.next();
                if (set.contains(d)) {
                    it.remove();
                    removed = true;
                }
            }

            if (list.size() == 0)
                myRelPath2DiscussionMap.remove(relativePath);
        }
        if (removed)
            fireDiscussionsChanged();
    }

    public synchronized void removeAllDiscussions() {
        // Drafts are kept; listeners are told only when there was something to clear.
        if (myRelPath2DiscussionMap.isEmpty()) return;
        myRelPath2DiscussionMap.clear();
        fireDiscussionsChanged();
    }

    // Existing ranges are first shifted from the old local copy to fileText; this must happen
    // before saveLocalCopy, because after the overwrite the diff would be empty and the ranges
    // would stay stale. The new range is taken to be in fileText coordinates.
    public synchronized void addDiscussion(@NotNull String relativePath, @NotNull String fileText, @NotNull TextRange range, @NotNull String commentText) throws IOException {
        List<UncommittedFileDiscussionData> discussions = myRelPath2DiscussionMap.get(relativePath);
        if (discussions == null) {
            discussions = new ArrayList<UncommittedFileDiscussionData>();
            myRelPath2DiscussionMap.put(relativePath, discussions);
        } 
        else
            updateTextRanges(relativePath, fileText, discussions);

        saveLocalCopy(relativePath, fileText);

        UncommittedFileDiscussionData newDiscussionData = new UncommittedFileDiscussionData(range);
        newDiscussionData.addComment(new UncommittedCommentData(commentText));
        discussions.add(newDiscussionData);
        fireDiscussionsChanged();
    }

    // Shifts the stored discussion ranges and refreshes the local copy just as addDiscussion does,
    // then replaces the path's draft and notifies listeners.
    public synchronized void setDraftDiscussion(@NotNull String relativePath, @NotNull String fileText, @NotNull TextRange range, @NotNull String text, @Nullable String reviewId) throws IOException {
        List<UncommittedFileDiscussionData> discussions = myRelPath2DiscussionMap.get(relativePath);
        if(discussions != null)
            updateTextRanges(relativePath, fileText, discussions);

        saveLocalCopy(relativePath, fileText);

        myRelPath2DraftDiscussion.put(relativePath, new DraftDiscussionData(text, range, reviewId));
        fireDiscussionsChanged();
    }

    @Nullable
    private synchronized DraftDiscussionData getDraftDiscussion(@NotNull String relativePath) {
        return myRelPath2DraftDiscussion.get(relativePath);
    }

    @Nullable
    public synchronized DraftDiscussionData removeDraftDiscussion(@NotNull String relativePath) {
        DraftDiscussionData result = myRelPath2DraftDiscussion.remove(relativePath);
        if (result != null) {
            fireDiscussionsChanged();
        }
        return result;
    }

    // Diffs the stored copy against the new text and maps each discussion range through the
    // fragments. It returns silently when there is no project root or no stored copy, leaving the
    // ranges as they are.
    private void updateTextRanges(@NotNull String relativePath, @NotNull String newFileText, @NotNull List<UncommittedFileDiscussionData> discussions) throws IOException {
        UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(myProject);
        String projectDir = settings != null ? settings.getProjectRootPath() : null;
        if(projectDir == null)
            return;
        String localCopyText = loadLocalCopy(projectDir, relativePath);
        if(localCopyText == null)
            return;
        Collection<DiffFragment> diffFragments = Util.buildDiffFragments(localCopyText, newFileText);
        for(UncommittedFileDiscussionData discussion : discussions) {
            TextRange newRange = TextRangeInterpolator.interpolateByDiffFragments(discussion.getTextRange(), diffFragments);
            discussion.setTextRange(newRange);
        }
    }

    // Runs only for paths that have discussions; ranges are shifted before the copy is
    // overwritten, for the same reason as in addDiscussion.
    private synchronized void updateLocalCopy(@NotNull String relativePath, @NotNull String fileText) throws IOException {
        List<UncommittedFileDiscussionData> discussions = myRelPath2DiscussionMap.get(relativePath);
        if(discussions != null) {
            updateTextRanges(relativePath, fileText, discussions);
            saveLocalCopy(relativePath, fileText);
        }
    }

    // With a disposable the listener is removed when it is disposed; with null it stays registered
    // for the manager's lifetime, as nothing else removes it.
    public void addListener(@NotNull final UncommittedDiscussionManagerListener listener, @Nullable Disposable disposable) {
        myListeners.add(listener);
        if(disposable != null) {
            Disposer.register(disposable, new Disposable() {
                @Override
                public void dispose() {
                    myListeners.remove(listener);
                }
            });
        }
    }

    // Copies the list under its own lock so listeners can add or remove listeners during
    // callbacks. Callbacks run on the caller's thread, which is the pooled thread when
    // removeDiscussions is called from a commit pass.
    void fireDiscussionsChanged() {
        List<UncommittedDiscussionManagerListener> listeners;
        synchronized (myListeners) {
            listeners = new ArrayList<UncommittedDiscussionManagerListener>(myListeners);
        }
        for (UncommittedDiscussionManagerListener listener : listeners) {
            listener.discussionsChanged();
        }
    }

    @Nullable
    @Override
    public synchronized Element getState() {
        Element element = new Element("state");
        writeExternal(element);
        return element;
    }

    @Override
    public synchronized void loadState(@NotNull Element state) {
        readExternal(state);
    }

    // Writes one discussions_list element per path, with a path attribute, holding one discussion
    // element per stored discussion.
    private void writeExternal(@NotNull Element element) {
        for (Map.Entry<String,List<UncommittedFileDiscussionData>> entry : myRelPath2DiscussionMap.entrySet()) {
            Element discussionsListElement = new Element(DISCUSSIONS_LIST_TAG_NAME);
            String path = entry.getKey();
            discussionsListElement.setAttribute(PATH_ATTRIBUTE_NAME, path);
            List<UncommittedFileDiscussionData> list = entry.getValue();
            for (UncommittedFileDiscussionData discussionElement : list) {
                Element child = new Element(DISCUSSION_TAG_NAME);
                discussionElement.writeExternal(child);
                discussionsListElement.addContent(child);
            }
            element.addContent(discussionsListElement);
        }
    }

    // Clears the map before reading, so a null element leaves it empty. Every child is read as a
    // path list whatever its tag. Discussions that come back null are dropped, but the path entry
    // is still created even if its list stays empty.
    private void readExternal(@Nullable Element element) {
        myRelPath2DiscussionMap.clear();
        if(element == null)
            return;
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            String path = child.getAttributeValue(PATH_ATTRIBUTE_NAME);
            ArrayList<UncommittedFileDiscussionData> list = new ArrayList<UncommittedFileDiscussionData>();
            myRelPath2DiscussionMap.put(path, list);
            for (Object o1 : child.getChildren()) {
                Element el = (Element)o1;
                UncommittedFileDiscussionData discussion = UncommittedFileDiscussionData.readExternal(el);
                if(discussion != null)
                    list.add(discussion);
            }
        }
    }

    @Nullable 
    private String commitDiscussionsInFile(@NotNull UpsourceConnector client, @NotNull String projectId, @NotNull String revisionId, @NotNull String relativePath, @NotNull String fileId, @NotNull String localFileText, @NotNull String upsourceFileText, boolean modified) {
        try {
            updateLocalCopy(relativePath, localFileText);
        }
        catch (IOException e) {
            Util.reportErrorNotification(myProject, "Upsource Request Error", e, LOG);
            return null;
        }

        List<UncommittedFileDiscussionData> discussions = getDiscussions(relativePath);
        if(discussions == null || discussions.isEmpty())
            return null;
        Set<UncommittedFileDiscussionData> committedDiscussions = new HashSet<UncommittedFileDiscussionData>();
        String problem = null;
        try {
            for (UncommittedFileDiscussionData discussion : discussions) {
                // The unmapped range is kept so commitDiscussion can fall back to it when mapping
                // yields an empty range.
                TextRange range = discussion.getTextRange();
                Ref<Boolean> overlap = new Ref(false);
                TextRange interpolatedRange = DiscussionsUtil.interpolateTextRange(discussion.getTextRange(), localFileText, upsourceFileText, overlap);
                // In a modified file, a discussion whose range overlaps a changed region is left
                // in place and the changed-locally problem is noted; the other discussions are
                // still tried.
                if (modified && overlap.get()) {
                    if(problem == null)
                        problem = UpsourceBundle.message("file.changed.locally.problem");
                    continue;
                }
                if(commitDiscussion(myProject, client, projectId, revisionId, fileId, discussion, range, interpolatedRange))
                    committedDiscussions.add(discussion);
            }
        }
        finally {
            // Runs in finally so that discussions posted before an exception are removed and are
            // not posted twice on the next pass.
            if(!committedDiscussions.isEmpty())
                removeDiscussions(relativePath, committedDiscussions);
        }
        // A modified file with a skipped overlap returns its problem even when other discussions
        // in it were committed.
        if (modified && problem != null)
            return problem;

        // A partial failure, for example two of three committed, shows "1 discussion was not
        // committed". When none were committed no summary is shown, and null is returned either
        // way.
        int notCommittedDiscussionsCount = discussions.size() - committedDiscussions.size();
        if (notCommittedDiscussionsCount > 0 && !committedDiscussions.isEmpty()) {
            String message = notCommittedDiscussionsCount + (notCommittedDiscussionsCount > 1 ? " discussions were not committed" : " discussion was not committed");
            Util.reportNotification(myProject, "Upsource Request Error", message, NotificationType.ERROR);
        }
        return null;
    }

    private static boolean commitDiscussion(@NotNull Project project, @NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull String revisionId, @NotNull String fileId, @NotNull UncommittedFileDiscussionData discussion, @NotNull TextRange range, @NotNull TextRange interpolatedRange) {
        // An empty local range is refused, so such a discussion is never posted and stays stored.
        if(range.isEmpty())
            return false;
        DiscussionAnchor anchor = connector.getClient().getDiscussionsClient().createAnchor();
        // The mapped range is preferred; the local range is used only when mapping produced an
        // empty range.
        anchor.setTextRange(!interpolatedRange.isEmpty() ? interpolatedRange : range);
        anchor.setRevisionId(revisionId);
        anchor.setFileId(fileId);

        // Discussions posted from here belong to no review, so the review id is null.
        return commitDiscussion(project, connector, projectId, null, discussion, anchor);
    }

    // Returns true when the discussion may be dropped locally: when it has no comments, when a
    // matching discussion already exists, or once its first comment is created. Whether the
    // follow-up comments are posted does not change the result.
    public static boolean commitDiscussion(@NotNull Project project, @NotNull UpsourceConnector connector, @NotNull String projectId, @Nullable String reviewId, @NotNull UncommittedDiscussionData discussion, @NotNull DiscussionAnchor anchor) {
        if(discussion.getCommentsList().size() == 0)
            return true;

        // The first comment becomes the discussion text; the cast relies on the list holding
        // UncommittedCommentData elements.
        UncommittedCommentData firstComment = (UncommittedCommentData) discussion.getCommentsList().get(0);
        String text = firstComment.getText();

        // Skipping an identical existing discussion keeps a retry after a partial failure from
        // creating duplicates.
        if (findSimilarExistingDiscussion(connector, projectId, anchor, text))
            return true;

        DiscussionInFile discussionDto = connector.getClient().getDiscussionsClient().createDiscussion(
                projectId,
                anchor,
                reviewId,
                text,
                new NotifyingThrowableConsumer(project, LOG));

        if(discussionDto == null)
            return false;

        if (discussion.getCommentsList().size() > 1) { 
            List<UncommittedCommentData> commentsList = discussion.getCommentsList();
            // Every comment after the first is added in order to the newly created discussion.
            commentsList = commentsList.subList(1, commentsList.size());
            String discussionId = discussionDto.getDiscussionId();
            commitAdditionalComments(project, connector, projectId, discussionId, commentsList);
        }
        return true;
    }

    // A match needs an equal range and exactly one existing comment with the same text; a server
    // discussion with the same range but two comments does not match. A missing revision id or
    // file id, or a failed load that gives null, means no match, so creation goes ahead.
    private static boolean findSimilarExistingDiscussion(@NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull DiscussionAnchor anchor, @NotNull String text) {
        String revisionId = anchor.getRevisionId();
        String fileId = anchor.getFileId();
        if (revisionId != null && fileId != null) {
            List<DiscussionInFile> discussions = connector.getClient().getDiscussionsClient().loadFileDiscussions(projectId, revisionId, fileId, new LoggingThrowableConsumer(LOG));
            if (discussions == null) return false;

            for (DiscussionInFile discussionInFile : discussions) {
                TextRange textRange = discussionInFile.getTextRange();
                if (textRange != null && textRange.equals(anchor.getTextRange())) {
                    List<CommentDescriptor> comments = discussionInFile.getComments();
                    if (comments.size() == 1) {
                        if (comments.get(0).getText().equals(text))
                            return true;
                    }
                }
            }

            return false;
        } else
            return false;
    }

    // Stops at the first comment that cannot be added, leaving the later ones unsent; failures are
    // reported through the notifying consumer.
    private static void commitAdditionalComments(@NotNull Project project, @NotNull UpsourceConnector connector, @NotNull String projectId, @NotNull String discussionId, @NotNull List<UncommittedCommentData> comments) {
        for(UncommittedCommentData comment : comments) {
            CommentDescriptor c = connector.getClient().getDiscussionsClient().addComment(
                    projectId,
                    discussionId,
                    null,
                    comment.getText(),
                    new NotifyingThrowableConsumer(project, LOG));
            if(c == null)
                return; 
        }
    }

    @Nullable
    public String getProblem(@NotNull String relPath) {
        return myRelPath2Problem.get(relPath);
    }
}
