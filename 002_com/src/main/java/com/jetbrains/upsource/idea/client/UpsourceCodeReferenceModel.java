/*
 * Abstract hook mapping an int offset to a remote reference target, or null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class UpsourceCodeReferenceModel {
  @Nullable
  public abstract RemotePsiTarget resolveRemoteReference(int offset);
}
