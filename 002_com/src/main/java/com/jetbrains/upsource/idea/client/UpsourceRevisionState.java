/*
 * Enumerates three revision states, with ordinals READY, INDEXED, NONE in that order.
 */
package com.jetbrains.upsource.idea.client;

public enum UpsourceRevisionState {

  READY,
  INDEXED,
  NONE;

}
