/*
 * Adapts a non-distributed VCS, reached through the IDE's committed-changes provider, to the
 * VcsSupport contract, reporting one fixed branch and no current branch. Commit lookups parse each
 * id into a revision number and fetch a single change list from the provider inside a
 * non-cancelable progress section. Those change lists are converted into full revision infos,
 * which are then keyed by commit id or listed from head. Subclasses supply the loader for history
 * going back from head. The static factory builds an instance only when the VCS has a provider and
 * a repository location for the root.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.ide.FrameStateListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.committed.ChangeListDetailsAction;
import com.intellij.openapi.vcs.changes.committed.CommittedChangesAdapter;
import com.intellij.openapi.vcs.changes.committed.CommittedChangesCache;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.util.TempException;
import com.jetbrains.upsource.idea.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TraditionalVcsSupport<T extends AbstractVcs> extends VcsSupport<T> {
    /**
     * getContainingBranches returns this one name for any commit id, since no branches are
     * modelled for this kind of VCS.
     */
    public static final String DEFAULT_BRANCH_NAME = "default";

    /**
     * Project user-data key marking that listeners are registered; because it lives on the
     * project, another support object for the same project sees the flag and does not subscribe
     * again.
     */
    private static final Key<Boolean> CCP_SUBSCRIPTION_KEY = Key.create("UPSOURCE_CCP_SUBSCRIPTION");
    private static final Logger LOG = Logger.getInstance(TraditionalVcsSupport.class);

    @NotNull
    private final CommittedChangesProvider<?, ?> myCcp;
    /**
     * Serializes the check-then-set of the subscription flag for calls made on this instance.
     */
    private final Object mySubscriptionLock = new Object();

    public TraditionalVcsSupport(@NotNull T vcs, @NotNull VirtualFile vcsRoot, @NotNull CommittedChangesProvider<?, ?> ccp) {
        super(vcs, vcsRoot);
        myCcp = ccp;
    }


    @Override
    public boolean supportsPartialCheckout() {
        return true;
    }

    @Override
    @NotNull
    public Collection<String> getContainingBranches(@NotNull String commitId) {
        return Collections.singletonList(DEFAULT_BRANCH_NAME);
    }


    @Override
    public void subscribeToVcsChangesIfNecessary(@NotNull final Runnable runnable) {
        synchronized (mySubscriptionLock) {
            // The check and the set happen together under the lock, so two concurrent calls on
            // this instance cannot both find the flag missing and register listeners twice.
            if (!Boolean.TRUE.equals(getProject().getUserData(CCP_SUBSCRIPTION_KEY))) {
                getProject().putUserData(CCP_SUBSCRIPTION_KEY, Boolean.TRUE);
                // This connection is opened without a parent disposable, unlike the frame listener
                // below, which is tied to the project.
                getProject().getMessageBus().connect().subscribe(CommittedChangesCache.COMMITTED_TOPIC,
                        new CommittedChangesAdapter() {
                            @Override
                            public void changesLoaded(RepositoryLocation location, List<CommittedChangeList> changes) {
                                runnable.run();
                            }

                            @Override
                            public void incomingChangesUpdated(@Nullable List<CommittedChangeList> receivedChanges) {
                                runnable.run();
                            }
                        });
                // Activating the IDE frame also runs the callback, so switching back to the IDE
                // triggers a refresh; this connection is disposed with the project.
                ApplicationManager.getApplication().getMessageBus()
                        .connect(getProject())
                        .subscribe(FrameStateListener.TOPIC, new FrameStateListener() {
                            @Override
                            public void onFrameActivated() {
                                runnable.run();
                            }
                        });
            }
        }
    }

    /**
     * Subclass hook that loads change lists going back from head under the given root, bounded by
     * backwardCount as the subclass reads it; returning null yields an empty list in
     * loadRevisionFullInfosFromHead.
     */
    @Nullable
    protected abstract List<CommittedChangeList> doLoadCommitsFromHead(@NotNull File detachedRoot, int backwardCount) throws VcsException;

    @NotNull
    @Override
    public List<VcsRevisionFullInfo> loadRevisionFullInfosFromHead(@Nullable final File detachedRoot, final int backwardCount) throws VcsException {
        // VCS access must not run on the UI dispatch thread, so this guard comes before any
        // loading.
        Util.assertNotDispatchThread();
        // With no detached root, history is read from the VCS root's own path.
        final File rootToLoad = detachedRoot != null ? detachedRoot : new File(myVcsRoot.getPath());
        final List<CommittedChangeList> committedChanges = doLoadCommitsFromHead(rootToLoad, backwardCount);
        if (committedChanges == null)
            return Collections.emptyList();
        else
            return new ArrayList<>(convertToVcsRevisionFullInfos(committedChanges).values());
    }

    @Nullable
    @Override
    public VcsRevisionShortInfo loadRevisionShortInfo(@NotNull String commitId) throws VcsException {
        // A full info is returned as the short form, so a short lookup costs a full one.
        return loadRevisionFullInfo(commitId);
    }

    @NotNull
    @Override
    public Map<String, VcsRevisionFullInfo> loadRevisionFullInfosMap(@NotNull List<String> commitIds) throws VcsException {
        Util.assertNotDispatchThread();
        // Unknown commit ids are dropped: for ids [a, b] where b has no change list, the result
        // maps only a.
        final Map<String, CommittedChangeList> commitId2Cl = loadChangeListsForCommits(commitIds);
        final Map<CommittedChangeList, VcsRevisionFullInfo> ccl2RevFullInfo = convertToVcsRevisionFullInfos(commitId2Cl.values());

        Map<String, VcsRevisionFullInfo> result = new HashMap<>();
        for (String commitId : commitId2Cl.keySet()) {
            final CommittedChangeList ccl = commitId2Cl.get(commitId);
            final VcsRevisionFullInfo revFullInfo = ccl == null ? null : ccl2RevFullInfo.get(ccl);
            if (revFullInfo != null)
                result.put(commitId, revFullInfo);
        }
        return result;
    }

    @NotNull
    protected Map<String, CommittedChangeList> loadChangeListsForCommits(@NotNull List<String> commitIds) throws VcsException {
        final Map<String, CommittedChangeList> commitId2Cl = new HashMap<>();
        for (String commitId : commitIds) {
            final CommittedChangeList changeList = getCommitChangeList(commitId);
            if (changeList != null)
                commitId2Cl.put(commitId, changeList);
        }
        return commitId2Cl;
    }

    @Override
    @Nullable
    public VcsBranchInfo getCurrentBranchInfo() {
        return null;
    }

    @Nullable
    private CommittedChangeList getCommitChangeList(@NotNull final String commitId) throws VcsException {
        Util.assertNotDispatchThread();
        // The Ref carries the result out of the lambda, since the lambda cannot assign a local
        // variable.
        final Ref<CommittedChangeList> resultRef = Ref.create();
        try {
            // The provider fetch runs as non-cancelable; a checked VcsException cannot leave the
            // Runnable, so it is wrapped in TempException and unwrapped below.
            ProgressManager.getInstance().executeNonCancelableSection(() -> {
                try {
                    // An id the VCS cannot parse gives null, not an exception.
                    final VcsRevisionNumber revisionNumber = myVcs.parseRevisionNumber(commitId);
                    final Pair<? extends CommittedChangeList, ?> pair = revisionNumber == null ? null :
                            myCcp.getOneList(myVcsRoot, revisionNumber);
                    resultRef.set(pair == null ? null : pair.getFirst());
                } catch (VcsException e) {
                    throw new TempException(e);
                }
            });
        } catch (TempException e) {
            final Exception realException = e.getException();
            // Only a wrapped VcsException is rethrown; for other wrapped types the method returns
            // the Ref's value, which is null when set was never reached.
            if (realException instanceof VcsException)
                throw (VcsException) realException;
        }
        return resultRef.get();
    }

    @NotNull
    @Override
    public List<String> loadRevisionIdsFromHead(@Nullable File detachedRoot, int backwardCount) throws VcsException {
        // Ids are taken from the full infos in the same order, so this costs a full history load.
        return ContainerUtil.map(loadRevisionFullInfosFromHead(detachedRoot, backwardCount), VcsRevisionShortInfo::getCommitId);
    }

    @Override
    public boolean isDvcs() {
        return false;
    }

    @Override
    @Nullable
    public Function<Project, Pair<JComponent, Disposable>> getRevisionDetailsUIComposer(@NotNull String commitId) throws VcsException {
        // The change list is fetched right away, so lookup errors surface here as VcsException and
        // an unknown commit yields null instead of a composer.
        CommittedChangeList changeList = getCommitChangeList(commitId);
        if (changeList == null)
            return null;
        return (Function<Project, Pair<JComponent, Disposable>>) myProject -> {
            final String details;
            try {
                // getDetails is not accessible, so it is invoked reflectively
                Method getDetails = ChangeListDetailsAction.class.getDeclaredMethod("getDetails", Project.class, CommittedChangeList.class);
                getDetails.setAccessible(true);
                // getDetails is static, so the receiver is null; any failure to find, open or
                // invoke it is logged at debug level and the composer returns null.
                details = (String) getDetails.invoke(null, myProject, changeList);
            } catch (Exception e) {
                LOG.debug(e);
                return null;
            }
            // The details are wrapped in an HTML page with a CSS font rule taken from the label
            // font, so the text matches the IDE's labels.
            final String text = String.format("<html><head>%s</head><body>%s</body></html>", UIUtil.getCssFontDeclaration(UIUtil.getLabelFont()), details);
            final JEditorPane viewer = new JEditorPane("text/html", text);
            viewer.setEditable(false);
            viewer.setBackground(HintUtil.getInformationColor());
            viewer.setBorder(JBUI.Borders.empty(7));
            // Collapses the selection to the start so the pane opens unscrolled with nothing
            // highlighted.
            viewer.select(0, 0);
            viewer.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE);
            // No disposable is needed for this pane, so the pair's second element is null.
            return new Pair<>(viewer, null);
        };
    }

    /**
     * Lets each concrete VCS build its support from the provider and the root's repository
     * location; it may return null.
     */
    @FunctionalInterface
    public interface TraditionalVcsSupportProvider {
        @Nullable
        VcsSupport<?> createVcsSupport(@NotNull CommittedChangesProvider<?, ?> ccp, @NotNull RepositoryLocation repositoryLocation);
    }

    @Nullable
    public static VcsSupport<?> createVcsSupport(@NotNull VirtualFile vcsRoot, @NotNull AbstractVcs vcs,
                                                 @NotNull TraditionalVcsSupportProvider vcsSupportProvider) {
        final CommittedChangesProvider<?, ?> ccp = vcs.getCommittedChangesProvider();
        // Returns null when the VCS has no committed-changes provider, or on the next check when
        // the provider cannot map the root to a repository location.
        if (ccp == null)
            return null;
        final RepositoryLocation location = ccp.getLocationFor(VcsContextFactory.SERVICE.getInstance().createFilePathOn(vcsRoot));
        if (location == null)
            return null;
        return vcsSupportProvider.createVcsSupport(ccp, location);
    }
}
