/*
 * Subscribes to new-revision events for a project, starting from the project's current head hash.
 * The hash comes from the project info, or else from the project's entry in the full descriptor
 * list. When no hash is found, it logs the fact and returns no subscription. Load errors go
 * through a logging consumer rather than being thrown.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceProjectDescriptor;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewRevisionsEventDescriptor extends UpsourceEventDescriptorBase<Void> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.upsource.idea.events.NewRevisionsEventDescriptor");
  /**
   * Shared instance, although the public constructor still allows separate instances.
   */
  public static final NewRevisionsEventDescriptor INSTANCE = new NewRevisionsEventDescriptor();

  public NewRevisionsEventDescriptor() {
    super(true);
  }

  @Nullable
  @Override
  public Disposable subscribe(@NotNull final String projectId,
                              @NotNull final UpsourceConnector connector,
                              @NotNull final EventCallback<Void> callback) {
    final String headHash = getHeadHash(connector, projectId);
    if (headHash != null) {
      return connector.getClient().getRevisionsClient().subscribeNewRevisions(projectId, headHash, callback);
    }
    LOG.info("head hash is null");
    return null;
  }

  /**
   * Tries the single-project info first; only if that yields null does it load every project
   * descriptor and search for a matching project id. It returns null when neither lookup finds the
   * project.
   */
  @Nullable
  private String getHeadHash(@NotNull UpsourceConnector connector, @NotNull String projectId) {
    final UpsourceProjectDescriptor info = connector.getClient().loadProjectInfo(projectId, new LoggingThrowableConsumer(LOG));
    if (info != null) return info.getHeadHash();

    final List<UpsourceProjectDescriptor> descriptors =
      connector.getClient().loadProjectDescriptors(new LoggingThrowableConsumer(LOG));
    for (UpsourceProjectDescriptor descriptor : descriptors) {
      if (projectId.equals(descriptor.getProjectId())) {
        return descriptor.getHeadHash();
      }
    }
    return null;
  }
}
