/*
 * Read-only view of a label set, split into non-null lists of predefined and custom labels.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class LabelsInfo {
  @NotNull
  public abstract List<DiscussionLabel> getPredefinedLabels();

  @NotNull
  public abstract List<DiscussionLabel> getCustomLabels();
}
