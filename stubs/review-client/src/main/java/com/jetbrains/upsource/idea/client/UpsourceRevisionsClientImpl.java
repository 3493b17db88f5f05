// Stand-in client library of the review server: the revisions client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UpsourceRevisionsClientImpl extends UpsourceRevisionsClient {
  private final Rpc myRpc;
  private final ServerEvents myEvents;

  UpsourceRevisionsClientImpl(UpsourceClientImpl client) {
    myRpc = client.myRpc;
    myEvents = client.myEvents;
  }

  @Override
  public RevisionDescriptor loadRevisionInfo(String projectId, String revisionId, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadRevisionInfo", RevisionDescriptor.class, errorConsumer, "projectId", projectId, "revisionId", revisionId);
  }

  @Override
  public List<RevisionChangeDescriptor> loadRevisionChanges(String projectId, String revisionId, int limit, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadRevisionChanges", new TypeToken<List<RevisionChangeDescriptor>>() {}.getType(), errorConsumer, "projectId", projectId,
                      "revisionId", revisionId, "limit", limit);
  }

  /** Keyed by revision id. */
  @Override
  public Map<String, List<RevisionDescriptorAndProjectId>> findCommits(List<CommitData> commits, Consumer<Throwable> errorConsumer) {
    Map<String, List<RevisionDescriptorAndProjectId>> result =
      myRpc.call("findCommits", new TypeToken<Map<String, List<RevisionDescriptorAndProjectId>>>() {}.getType(), errorConsumer, "commits", commits);
    return result != null ? result : Collections.emptyMap();
  }

  @Override
  public List<String> loadRevisionBranches(String projectId, String revisionId, Consumer<Throwable> errorConsumer) {
    List<String> result = myRpc.call("loadRevisionBranches", new TypeToken<List<String>>() {}.getType(), errorConsumer, "projectId", projectId,
                                     "revisionId", revisionId);
    return result != null ? result : Collections.emptyList();
  }

  @Override
  public BranchDescriptor loadBranchDetails(String projectId, String branch, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadBranchDetails", BranchDescriptor.class, errorConsumer, "projectId", projectId, "branch", branch);
  }

  @Override
  public RevisionDescriptor loadHeadRevision(String projectId, Consumer<Throwable> errorConsumer) {
    return myRpc.call("loadHeadRevision", RevisionDescriptor.class, errorConsumer, "projectId", projectId);
  }

  @Override
  public PullRequestDescriptor findPullRequest(String projectId, String branch, Consumer<Throwable> errorConsumer) {
    return myRpc.call("findPullRequest", PullRequestDescriptor.class, errorConsumer, "projectId", projectId, "branch", branch);
  }

  @Override
  public MergePullRequestResponse mergePullRequest(String projectId, String branch, String commitMessage, String mergeMethod,
                                                   Consumer<Throwable> errorConsumer) {
    return myRpc.call("mergePullRequest", MergePullRequestResponse.class, errorConsumer, "projectId", projectId, "branch", branch,
                      "commitMessage", commitMessage, "mergeMethod", mergeMethod);
  }

  /** Called with the head hash the plug-in knows; fires when any branch of the project gets new commits. */
  @Override
  public Disposable subscribeNewRevisions(String projectId, String branch, EventCallback<Void> callback) {
    return myEvents.subscribe("newRevisions", projectId, null, Void.class, callback);
  }

  @Override
  public Disposable subscribeRevisionIndexed(String projectId, List<String> revisionIds, List<Term> terms, EventCallback<Void> callback) {
    return myEvents.subscribe("revisionIndexed", projectId, revisionIds == null ? null : revisionIds::contains, Void.class, callback);
  }
}
