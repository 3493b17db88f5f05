/*
 * Abstract receiver of third-party tokens.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class ThirdPartyTokensHolder {

  public abstract void setGitHubToken(@Nullable String token);

  /**
   * The GitLab setter does nothing unless a subclass overrides it.
   */
  public void setGitLabToken(@Nullable String token) {
  }
}
