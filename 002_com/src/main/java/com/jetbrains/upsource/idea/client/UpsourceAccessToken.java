/*
 * Abstract access token that can be encoded to a string and can report whether it is about to
 * expire.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public abstract class UpsourceAccessToken {

  /**
   * String representation of this token.
   */
  @NotNull
  public abstract String encode();

  public abstract boolean isAboutToExpire();
}
