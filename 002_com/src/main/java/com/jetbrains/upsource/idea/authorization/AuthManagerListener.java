/*
 * Declares a single callback that receives an UpsourceConnector, which may be null.
 */
package com.jetbrains.upsource.idea.authorization;

import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.Nullable;

public interface AuthManagerListener {
  void connectorChanged(@Nullable UpsourceConnector connector);
}
