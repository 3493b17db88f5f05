/*
 * Read state of an item: read, unread, or manually marked unread.
 */
package com.jetbrains.upsource.idea.client;

public enum ReadStatus {
  READ,
  UNREAD,
  MANUALLY_UNREAD
}
