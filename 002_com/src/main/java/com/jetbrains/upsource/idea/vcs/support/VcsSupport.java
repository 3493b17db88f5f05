/*
 * Adapts one version control system, bound to a single root directory, to the operations the
 * review integration needs: loading revision history and details, finding the branches that
 * contain a commit, tracking the current branch, and building UI for a revision. Subclasses
 * implement the abstract queries for their own system. The base class supplies defaults that
 * return null for optional handlers and derives a single-revision lookup from the batch map
 * lookup. It also turns platform CommittedChangeList objects into VcsRevisionFullInfo records,
 * whose change lists are fetched only when they are asked for.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vcs.versionBrowser.VcsRevisionNumberAware;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.jetbrains.upsource.idea.reviews.details.DefaultCheckoutRevisionHandler;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VcsSupport<T extends AbstractVcs> {
  /**
   * Package-private, so only classes in this package can read the VCS instance directly;
   * getProject and getDisplayName both derive their results from it.
   */
  @NotNull
  final T myVcs;
  @NotNull
  protected final VirtualFile myVcsRoot;

  public VcsSupport(@NotNull T vcs, @NotNull VirtualFile vcsRoot) {
    myVcs = vcs;
    myVcsRoot = vcsRoot;
  }

  @NotNull
  protected Project getProject() {
    return myVcs.getProject();
  }

  @Nullable
  public Consumer<String> getCheckoutRevisionHandler(@Nullable DefaultCheckoutRevisionHandler defaultHandler) {
    // Returning null means this system offers no checkout action; subclasses override this when
    // they can supply a consumer of commit ids.
    return null;
  }

  @Nullable
  public Consumer<String> getNavigateToCommitHandler() {
    return null;
  }

  public abstract boolean supportsPartialCheckout();

  /**
   * @throws VcsException if VCS does not support branch information or there is some other (permanent) problem with VCS diagnostics. Caller must catch this and assume (safe) fallback branch.
   */
  @NotNull
  public abstract Collection<String> getContainingBranches(@NotNull String revision) throws VcsException;

  public abstract void subscribeToVcsChangesIfNecessary(@NotNull Runnable callback);

  @NotNull
  public abstract List<VcsRevisionFullInfo> loadRevisionFullInfosFromHead(@Nullable File project, int hint) throws VcsException;

  @Nullable
  public abstract VcsRevisionShortInfo loadRevisionShortInfo(@NotNull String commitId) throws VcsException;

  @NotNull
  public abstract Map<String, VcsRevisionFullInfo> loadRevisionFullInfosMap(@NotNull List<String> revisions) throws VcsException;

  @Nullable
  public abstract VcsBranchInfo getCurrentBranchInfo();

  @Nullable
  public VcsRevisionFullInfo loadRevisionFullInfo(@NotNull String commitId) throws VcsException {
    // Asks the batch method for exactly one id. An empty map means the commit was not found, so
    // the result is null; otherwise the only requested entry is taken.
    Map<String, VcsRevisionFullInfo> map = loadRevisionFullInfosMap(Collections.singletonList(commitId));
    return map.isEmpty() ? null : map.values().iterator().next();
  }

  @NotNull
  public abstract List<String> loadRevisionIdsFromHead(@Nullable File fileToLoadHistoryFor, int numCommits) throws VcsException;

  @NotNull
  public VirtualFile getVcsRoot() {
    return myVcsRoot;
  }

  public abstract boolean isDvcs();

  @Nullable
  protected VcsRevisionFullInfo doConvertToVcsRevisionFullInfo(@NotNull CommittedChangeList changeList) {
    // Change lists that carry a revision number use its string form, and a null revision number
    // leaves the id null. Other change lists fall back to their numeric form, so number 1234
    // becomes "1234".
    String commitId = null;
    if (changeList instanceof VcsRevisionNumberAware) {
      VcsRevisionNumber revisionNumber = ((VcsRevisionNumberAware)changeList).getRevisionNumber();
      commitId = revisionNumber != null ? revisionNumber.asString() : null;
    }
    else {
      commitId = Long.toString(changeList.getNumber());
    }
    Date commitDate = changeList.getCommitDate();
    // A change list without an id or a commit date cannot be described, so it yields null, and
    // convertToVcsRevisionFullInfos leaves it out of its result.
    if (commitId != null && commitDate != null) {
      return createVcsRevisionFullInfo(commitId, commitDate, changeList.getCommitterName(), changeList.getComment(), changeList);
    }
    else {
      return null;
    }
  }

  @NotNull
  public Map<CommittedChangeList, VcsRevisionFullInfo> convertToVcsRevisionFullInfos(@NotNull Collection<CommittedChangeList> changeLists)
      throws VcsException {

    // Keys are the input change lists. Inputs that cannot be converted get no entry, so the map
    // may hold fewer entries than the input has change lists.
    Map<CommittedChangeList, VcsRevisionFullInfo> result = new HashMap<>();
    for (CommittedChangeList cl : changeLists) {
      VcsRevisionFullInfo fullInfo = doConvertToVcsRevisionFullInfo(cl);
      if (fullInfo != null) {
        result.put(cl, fullInfo);
      }
    }
    return result;
  }

  @NotNull
  VcsRevisionFullInfo createVcsRevisionFullInfo(@NotNull String commitId,
                                                @NotNull Date commitDate,
                                                @NotNull String committerName,
                                                @NotNull String message,
                                                @NotNull final CommittedChangeList changeList) {
    // The commit date is passed twice, the committer name three times and the message twice,
    // because a CommittedChangeList offers only one value for each.
    VcsRevisionFullInfo result = new VcsRevisionFullInfo(myVcsRoot, commitId, commitDate, commitDate,
                                                         committerName, committerName, committerName, message, message,
                                                         () -> {
                                                           // A Ref carries the result out of the inner lambda,
                                                           // which cannot assign a local variable. The changes
                                                           // are read only when the supplier is invoked, inside
                                                           // a non-cancelable section so that progress
                                                           // cancellation cannot interrupt the read.
                                                           Ref<Collection<Change>> resultRef = Ref.create();
                                                           ProgressManager.getInstance().executeNonCancelableSection(
                                                             () -> resultRef.set(changeList.getChanges()));
                                                           return resultRef.get();
                                                         });
    return result;
  }

  @NotNull
  public String getDisplayName() {
    // A null display name becomes an empty string before capitalization, so the result is never
    // null; for example "git" becomes "Git".
    return StringUtil.capitalize(StringUtil.notNullize(myVcs.getDisplayName()));
  }

  @Nullable
  public abstract Function<Project, Pair<JComponent, Disposable>> getRevisionDetailsUIComposer(@NotNull String commitId) throws VcsException;
}
