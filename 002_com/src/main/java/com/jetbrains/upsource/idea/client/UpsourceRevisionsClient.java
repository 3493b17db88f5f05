/*
 * Declares a client's revision queries: revision info and changes, commit lookup, branches, branch
 * details and the head revision, plus subscriptions for new and indexed revisions. All of these
 * are abstract. Three methods are concrete: toVcsBranch is a pure string mapping, loadFileHistory
 * and mergePullRequest throw by default, and findPullRequest returns null.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceRevisionsClient {

  @Nullable
  public abstract RevisionDescriptor loadRevisionInfo(@NotNull String projectId,
                                                      @NotNull String revisionId,
                                                      @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public abstract List<RevisionChangeDescriptor> loadRevisionChanges(@NotNull String projectId,
                                                                     @NotNull String revisionId,
                                                                     int limit,
                                                                     @NotNull Consumer<Throwable> errorConsumer);

  @NotNull
  public abstract Map<String, List<RevisionDescriptorAndProjectId>> findCommits(@NotNull List<CommitData> commits,
                                                                               @NotNull Consumer<Throwable> errorConsumer);

  @NotNull
  public abstract List<String> loadRevisionBranches(@NotNull String projectId,
                                                    @NotNull String revisionId,
                                                    @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public abstract BranchDescriptor loadBranchDetails(@NotNull String projectId,
                                                     @NotNull String branch,
                                                     @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public List<FileHistoryItem> loadFileHistory(@NotNull String projectId,
                                               @NotNull String revisionId,
                                               @NotNull String fileId,
                                               Consumer<Throwable> errorConsumer) throws UnsupportedOperationException {
    // The throws clause is declarative only; the default always throws.
    throw new UnsupportedOperationException();
  }

  @Nullable
  public abstract RevisionDescriptor loadHeadRevision(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer);

  @NotNull
  public abstract Disposable subscribeNewRevisions(@NotNull String projectId, @NotNull String branch,
                                                   @NotNull EventCallback<Void> callback);

  @NotNull
  public abstract Disposable subscribeRevisionIndexed(@NotNull String projectId,
                                                      @Nullable List<String> revisionIds,
                                                      @Nullable List<Term> terms,
                                                      @NotNull EventCallback<Void> callback);

  @NotNull
  public String toVcsBranch(@NotNull String branch) {
    // Takes the part after the first space, otherwise the part before the first '#'
    int spaceIndex = branch.indexOf(' ');
    // When both characters are present, the space wins: "a#b c" gives "c". "main#3" gives "main".
    // A trailing space yields an empty string, and a name with neither character is returned
    // unchanged.
    int sharpIndex = branch.indexOf('#');
    String candidate = spaceIndex >= 0 ? branch.substring(spaceIndex + 1) :
          sharpIndex >= 0 ? branch.substring(0, sharpIndex) :
          branch;
    return candidate;
  }

  /**
   * Default finds no pull request.
   */
  @Nullable
  public PullRequestDescriptor findPullRequest(@NotNull String projectId, @NotNull String branch, @NotNull Consumer<Throwable> errorConsumer) {
    return null;
  }

  @Nullable
  public MergePullRequestResponse mergePullRequest(@NotNull String projectId,
                                @NotNull String branch,
                                @Nullable String commitMessage,
                                @Nullable String mergeMethod,
                                @NotNull Consumer<Throwable> errorConsumer) {
    // Merging is unsupported unless a subclass overrides this.
    throw new UnsupportedOperationException();
  }
}
