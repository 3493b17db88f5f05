/*
 * The two flags a discussion can be marked with.
 */
package com.jetbrains.upsource.idea.client;

public enum DiscussionFlag {
  STAR,
  READ_UNREAD
}
