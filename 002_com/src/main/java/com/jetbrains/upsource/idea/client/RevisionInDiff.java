/*
 * Abstract source of a non-null list of change descriptors for one revision in a diff.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class RevisionInDiff {
  @NotNull
  public abstract List<RevisionChangeDescriptor> getDiffList();

}
