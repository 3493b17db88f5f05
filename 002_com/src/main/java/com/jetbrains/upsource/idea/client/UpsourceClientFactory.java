/*
 * Factory base whose authorization-provider and markdown-renderer hooks all return null by
 * default; subclasses override only what they support.
 */
package com.jetbrains.upsource.idea.client;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceClientFactory {

  @Deprecated
  @Nullable
  public UpsourceAuthorizationProvider createAuthorizationProvider(@NotNull URI upsourceServerUri) {
    return null;
  }

  /**
   * Non-deprecated overload that also takes an HttpSupportProvider.
   */
  @Nullable
  public UpsourceAuthorizationProvider createAuthorizationProvider(@NotNull URI upsourceServerUri,
                                                                   @NotNull HttpSupportProvider httpSupportProvider) {
    return null;
  }

  @Deprecated
  @Nullable
  public MarkdownRenderer getMarkdownRenderer() {
    return null;
  }
}
