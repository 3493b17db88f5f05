/*
 * Abstract GitLab counterpart of the GitHub provider: startAuthorization returns a non-null
 * string, loadToken a possibly null token, and failures go to errorConsumer.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.util.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GitlabAuthorizationProvider {
  @NotNull
  public abstract String startAuthorization(@NotNull Consumer<Throwable> errorConsumer);

  /**
   * Null while no token is available yet.
   */
  @Nullable
  public abstract String loadToken(@NotNull Consumer<Throwable> errorConsumer);
}
