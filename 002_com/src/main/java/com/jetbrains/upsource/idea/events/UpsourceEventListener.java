/*
 * Receives each triggered event's value, which may be null, and resubscription notices.
 */
package com.jetbrains.upsource.idea.events;

import org.jetbrains.annotations.Nullable;

public interface UpsourceEventListener<T> {
  void onEventTriggered(@Nullable T parameter);

  void onResubscribed();
}
