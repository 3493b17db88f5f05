/*
 * Stacktrace analysis client whose methods ignore their arguments: revision lookup gives an empty
 * list and context lookup gives an Empty instance, so the error consumers are never called.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.util.Consumer;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UpsourceAnalyzeStacktraceClient {
  @NotNull
  public List<RevisionDescriptor> findRevisionsForStacktrace(@NotNull String projectId, @NotNull String stacktrace,
                                                             @NotNull Consumer<Throwable> errorConsumer) {
    return Collections.emptyList();
  }

  @NotNull
  public StacktraceInContextOfRevision getStacktraceInContextOfRevision(@NotNull String projectId, @NotNull String stacktrace, @NotNull String revisionId,
                                                                        @NotNull Consumer<Throwable> errorConsumer) {
    // A new Empty is created on each call, and all of its lookups return null.
    return new StacktraceInContextOfRevision.Empty();
  }
}
