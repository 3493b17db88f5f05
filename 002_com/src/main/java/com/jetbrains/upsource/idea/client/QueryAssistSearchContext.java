/*
 * Kinds of object that a query assist search can target: revisions, reviews or branches.
 */
package com.jetbrains.upsource.idea.client;

public enum QueryAssistSearchContext {
  REVISIONS,
  REVIEWS,
  BRANCHES
}
