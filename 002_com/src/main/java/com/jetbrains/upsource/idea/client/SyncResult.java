package com.jetbrains.upsource.idea.client;

/**
 * Enumeration of possible synchronization results and causes in case of problems.
 */
public enum SyncResult {
  /**
   * Synchronization finished successfully.
   */
  OK,

  /**
   * Synchronization is impossible due to project not being added to Upsource or synchronized there.
   */
  PROJECT_NOT_SYNCHRONIZED,

  /**
   * Synchronization is impossible due to comment not being synched to Upsource yet.
   */
  COMMENT_NOT_SYNCHRONIZED,

  /**
   * Synchronization is impossible due to review not being synched to Upsource yet.
   */
  REVIEW_NOT_SYNCHRONIZED,

  /**
   * Authorization not performed at all.
   */
  ACCESS_TOKEN_NOT_PROVIDED,

  /**
   * Connection is misconfigured.
   */
  CONNECTION_MISCONFIGURATION,

  /**
   * Method wasn't supported.
   */
  UNSUPPORTED_METHOD,

  /**
   * Problems with Upsource occurred.
   */
  INTERNAL_ERROR,

  /**
   * Rate limit has been exceeded.
   */
  RATE_LIMIT_EXCEEDED,

  /**
   * IOException occurred, e.g connection timed out.
   */
  IO_ERROR,

}
