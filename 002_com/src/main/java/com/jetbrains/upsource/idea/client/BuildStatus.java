/*
 * The three states a BuildInfo status can take.
 */
package com.jetbrains.upsource.idea.client;

public enum BuildStatus {
  SUCCESS,
  FAILED,
  IN_PROGRESS
}
