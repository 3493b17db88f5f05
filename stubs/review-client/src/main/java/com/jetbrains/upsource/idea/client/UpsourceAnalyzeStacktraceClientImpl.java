// Stand-in client library of the review server: the stack-trace client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.util.Consumer;

import java.util.Collections;
import java.util.List;

public class UpsourceAnalyzeStacktraceClientImpl extends UpsourceAnalyzeStacktraceClient {
  private final Rpc myRpc;

  UpsourceAnalyzeStacktraceClientImpl(UpsourceClientImpl client) { myRpc = client.myRpc; }

  @Override
  public List<RevisionDescriptor> findRevisionsForStacktrace(String projectId, String stacktrace, Consumer<Throwable> errorConsumer) {
    List<RevisionDescriptor> result = myRpc.call("findRevisionsForStacktrace", new TypeToken<List<RevisionDescriptor>>() {}.getType(), errorConsumer,
                                                 "projectId", projectId, "stacktrace", stacktrace);
    return result != null ? result : Collections.emptyList();
  }

  /** The empty context when the call fails. */
  @Override
  public StacktraceInContextOfRevision getStacktraceInContextOfRevision(String projectId, String stacktrace, String revisionId,
                                                                        Consumer<Throwable> errorConsumer) {
    StacktraceInContextOfRevision result = myRpc.call("getStacktraceInContextOfRevision", StacktraceInContextOfRevision.class, errorConsumer,
                                                      "projectId", projectId, "stacktrace", stacktrace, "revisionId", revisionId);
    return result != null ? result : new StacktraceInContextOfRevision.Empty();
  }
}
