/*
 * Two kinds of diff change: added and removed.
 */
package com.jetbrains.upsource.idea.client;

public enum DiffType {
  ADDED,
  REMOVED
}
