/*
 * Describes a server project by its id and head hash; name and default charset are optional and
 * null unless overridden.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceProjectDescriptor {
  @NotNull
  public abstract String getProjectId();
  @NotNull
  public abstract String getHeadHash();
  @Nullable
  public String getProjectName() { return null; }

  @Nullable
  public String getDefaultEffectiveCharset() {
    return null;
  }
}
