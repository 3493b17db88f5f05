/*
 * Four constants that classify a diff entry as added, removed, modified or commented.
 */
package com.jetbrains.upsource.idea.client;

public enum RevisionDiffType {
  ADDED,
  REMOVED,
  MODIFIED,
  COMMENTED
}
