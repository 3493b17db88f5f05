/*
 * Abstract per-line lookup that maps a stacktrace line number to a full path, a VCS commit id and
 * a text range, each of which may be null.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.Nullable;

public abstract class StacktraceInContextOfRevision {

  /**
   * Null-object implementation in which every lookup returns null; UpsourceAnalyzeStacktraceClient
   * returns it when there is no context.
   */
  public static class Empty extends StacktraceInContextOfRevision {
    @Override
    @Nullable
    public String getFullPath(int line) {
      return null;
    }

    @Override
    @Nullable
    public String getVcsCommitId(int line) {
      return null;
    }

    @Override
    @Nullable
    public TextRange getInterpolatedRange(int line) {
      return null;
    }
  }

  @Nullable
  public abstract String getFullPath(int line);

  @Nullable
  public abstract String getVcsCommitId(int line);

  @Nullable
  public abstract TextRange getInterpolatedRange(int line);
}
