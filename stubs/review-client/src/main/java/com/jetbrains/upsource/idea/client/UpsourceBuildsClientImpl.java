// Stand-in client library of the review server: the builds client; each call goes to the server (Rpc).
package com.jetbrains.upsource.idea.client;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class UpsourceBuildsClientImpl extends UpsourceBuildsClient {
  private final Rpc myRpc;
  private final ServerEvents myEvents;

  UpsourceBuildsClientImpl(UpsourceClientImpl client) {
    myRpc = client.myRpc;
    myEvents = client.myEvents;
  }

  /** Loads in the background; disposal drops the pending load. */
  @Override
  public Disposable loadBuildStatus(String projectId, List<String> revisionIds, Consumer<Map<String, List<BuildInfo>>> buildStatusConsumer,
                                    Consumer<Throwable> errorConsumer) {
    CompletableFuture<?> load = CompletableFuture.runAsync(() -> {
      Map<String, List<BuildInfo>> result = myRpc.call("loadBuildStatus", new TypeToken<Map<String, List<BuildInfo>>>() {}.getType(), errorConsumer,
                                                       "projectId", projectId, "revisionIds", revisionIds);
      if (result != null) buildStatusConsumer.consume(result);
    });
    return () -> load.cancel(true);
  }

  @Override
  public Disposable subscribeBuildStatusChanged(String projectId, List<String> revisionIds, EventCallback<Void> callback) {
    return myEvents.subscribe("buildStatusChanged", projectId, revisionIds::contains, Void.class, callback);
  }
}
