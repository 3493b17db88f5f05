/*
 * Connects Subversion to the VCS support layer. createVcsSupport builds a MyVcsSupport only when
 * the VCS is an SvnVcs, and TraditionalVcsSupport supplies the committed changes provider and
 * repository location through a factory lambda. MyVcsSupport loads recent commits by walking the
 * SVN log backwards from the working copy revision, reports the branch URL of its root, and turns
 * a numeric commit id into an update-to-revision setting. getVcsRoot and the log loader both use
 * getVcsRootByLocation to turn an SVN location into a local root.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CommittedChangesProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.reviews.details.DefaultCheckoutRevisionHandler;
import com.jetbrains.upsource.idea.util.TempException;
import com.jetbrains.upsource.idea.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.svn.SvnConfiguration;
import org.jetbrains.idea.svn.SvnUtil;
import org.jetbrains.idea.svn.SvnVcs;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;
import org.jetbrains.idea.svn.api.Url;
import org.jetbrains.idea.svn.history.SvnChangeList;
import org.jetbrains.idea.svn.history.SvnRepositoryLocation;
import org.jetbrains.idea.svn.info.Info;
import org.jetbrains.idea.svn.update.UpdateRootInfo;

public class SvnSupportProvider extends VcsSupportProvider {

    private static final Logger LOG = Logger.getInstance(SvnSupportProvider.class);

    @Nullable
    @Override
    public VcsSupport<?> createVcsSupport(@NotNull Project project, @NotNull VirtualFile vcsRoot,
                                          @NotNull AbstractVcs vcs) {
        if (vcs instanceof SvnVcs) {
            // The lambda gets the provider and location that TraditionalVcsSupport resolves for
            // this root; the project parameter is not used.
            return TraditionalVcsSupport.createVcsSupport(
                vcsRoot, vcs, (ccp, repositoryLocation) -> new MyVcsSupport((SvnVcs) vcs, vcsRoot, ccp, repositoryLocation));
        }
        return null;
    }

    @Nullable
    @Override
    public VirtualFile getVcsRoot(@NotNull CommittedChangeList changeList) {
        // Only SVN change lists carry an SvnRepositoryLocation, so any other kind of change list
        // yields null.
        if (!(changeList instanceof SvnChangeList)) {
            return null;
        }
        SvnRepositoryLocation location = ((SvnChangeList) changeList).getLocation();
        if (location == null) {
            LOG.debug("Cannot get location for SVN changelist");
            return null;
        }
        VirtualFile root = getVcsRootByLocation(location);
        if (root == null) {
            LOG.debug("Cannot get VCS root by SVN location");
        }
        return root;
    }

    @Nullable
    private static VirtualFile getVcsRootByLocation(@NotNull SvnRepositoryLocation location) {
        // Null comes back either when the location has no root path or when that path has no
        // virtual file.
        FilePath rootPath = location.getRoot();
        return rootPath == null ? null : rootPath.getVirtualFile();
    }

    private static class MyVcsSupport extends TraditionalVcsSupport<SvnVcs> {

        @NotNull private final RepositoryLocation myRepositoryLocation;

        public MyVcsSupport(@NotNull SvnVcs vcs, @NotNull VirtualFile vcsRoot, @NotNull CommittedChangesProvider<?, ?> ccp,
                            @NotNull RepositoryLocation repositoryLocation) {
            super(vcs, vcsRoot, ccp);
            myRepositoryLocation = repositoryLocation;
        }

        @Nullable
        @Override
        public List<CommittedChangeList> doLoadCommitsFromHead(@NotNull final File file, int maxCount) throws VcsException {
            // A non-SVN location gives null, while the checks below return an empty list when SVN
            // data can't be resolved.
            if (!(myRepositoryLocation instanceof SvnRepositoryLocation)) {
                return null;
            }
            final SvnRepositoryLocation repositoryLocation = (SvnRepositoryLocation) myRepositoryLocation;

            Info info = myVcs.getInfo(file);
            final Revision revision = info == null ? null : info.getRevision();
            // The working copy revision is where the log starts, so a file without info or with an
            // undefined revision has no history to load.
            if (revision == null || revision == Revision.UNDEFINED) {
                return Collections.emptyList();
            }
            final Url repositoryRootUrl = SvnUtil.getRepositoryRoot(myVcs, repositoryLocation.toSvnUrl());
            if (repositoryRootUrl == null) {
                LOG.debug("cannot resolve repository url");
                return Collections.emptyList();
            }
            VirtualFile vcsRoot = getVcsRootByLocation(repositoryLocation);
            if (vcsRoot == null) {
                LOG.debug("cannot get svn vcs root");
                return Collections.emptyList();
            }
            final File ioVcsRoot = new File(vcsRoot.getPath());
            final List<CommittedChangeList> result = new ArrayList<>();
            try {
                // Checked VcsException can't leave the lambda, so it is wrapped in TempException
                // and unwrapped after the section ends. Because the section is non-cancelable, the
                // only early stop is the ProcessCanceledException thrown when the project is
                // disposed.
                ProgressManager.getInstance().executeNonCancelableSection(() -> {
                    try {
                        // The log runs on the local root from the working copy revision down to
                        // revision 1, newest first, and stops after maxCount entries. For example,
                        // at revision 120 with maxCount 50, the walk returns at most 50 entries
                        // and never goes above 120.
                        myVcs.getFactory(ioVcsRoot)
                            .createHistoryClient()
                            .doLog(Target.on(ioVcsRoot), revision, Revision.of(1L), false, true, false, maxCount, null, logEntry -> {
                                // log entries without a date are skipped
                                if (logEntry.getDate() == null)
                                    return;
                                // This exception is not caught here, so it ends the log walk and
                                // propagates out of doLoadCommitsFromHead.
                                if (getProject().isDisposed()) {
                                    throw new ProcessCanceledException();
                                }
                                result.add(new SvnChangeList(myVcs, repositoryLocation, logEntry, repositoryRootUrl));
                            });
                    }
                    catch (VcsException e) {
                        throw new TempException(e);
                    }
                });
            }
            catch (TempException e) {
                // Only a wrapped VcsException is rethrown; in any other case, the entries
                // collected so far are returned.
                Exception exception = e.getException();
                if (exception instanceof VcsException) {
                    throw (VcsException) exception;
                }
            }
            return result;
        }

        @Nullable
        @Override
        public VcsBranchInfo getCurrentBranchInfo() {
            // The root's path is mapped to its repository URL, and the branch is then derived from
            // that URL. The result carries the decoded branch URL, with null as its first
            // argument.
            Url url = myVcs.getSvnFileUrlMapping().getUrlForFile(new File(myVcsRoot.getPath()));
            if (url == null)
                return null;
            Url branchUrl = SvnUtil.getBranchForUrl(myVcs, myVcsRoot, url);
            return branchUrl == null ? null : new VcsBranchInfo(null, branchUrl.toDecodedString());
        }

        @Nullable
        @Override
        public Consumer<String> getCheckoutRevisionHandler(@Nullable DefaultCheckoutRevisionHandler defaultHandler) {
            if (defaultHandler == null)
                return null;
            // The commit id is read as an SVN revision number. For example, "1042" becomes
            // revision 1042, while "abc", "0" or "-5" are logged and ignored without running the
            // handler.
            return (commitId) -> {
                // The handler must be called on the dispatch thread.
                Util.assertDispatchThread();
                long revisionNumber;
                try {
                    revisionNumber = Long.parseLong(commitId);
                }
                catch (NumberFormatException e) {
                    LOG.debug(e);
                    return;
                }
                if (revisionNumber <= 0L) {
                    LOG.debug("Incorrect revision number: " + revisionNumber);
                    return;
                }
                File file = defaultHandler.getVcsRoot().getIOFile();
                // The revision and the update-to-revision flag are stored in the update root info
                // for the checkout root before defaultHandler.run(), so they are already set when
                // it runs.
                UpdateRootInfo info = SvnConfiguration.getInstance(getProject()).getUpdateRootInfo(file, myVcs);
                info.setRevision(Revision.of(revisionNumber));
                info.setUpdateToRevision(true);
                defaultHandler.run();
            };
        }
    }

}
