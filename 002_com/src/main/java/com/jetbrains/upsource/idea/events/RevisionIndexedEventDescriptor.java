/*
 * Describes a subscription to revision indexing in a project, filtered by an optional list of
 * revision ids and an optional list of Term intervals. Both lists, null or not, go to the
 * revisions client on subscribe, and the pair decides equality and hashing.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.Term;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionIndexedEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<Void, RevisionIndexedEventDescriptor> {
  @Nullable
  private final List<String> myRevisionIds;
  @Nullable
  private final List<Term> myIntervals;

  public RevisionIndexedEventDescriptor(@Nullable Collection<String> revisionIds,
                                        @Nullable Collection<Term> intervals) {
    // Copies each collection into a new list, so later changes to the caller's collection do not
    // alter this descriptor's filters or hash; null stays null.
    myRevisionIds = revisionIds != null ? new ArrayList<String>(revisionIds) : null;
    myIntervals = intervals != null ? new ArrayList<Term>(intervals) : null;
  }

  @Nullable
  @Override
  public Disposable subscribe(@NotNull String projectId,
                              @NotNull UpsourceConnector connector,
                              @NotNull EventCallback<Void> callback) {
    return connector.getClient().getRevisionsClient().subscribeRevisionIndexed(
      projectId, myRevisionIds, myIntervals, callback);
  }

  @Override
  protected boolean selfEquals(RevisionIndexedEventDescriptor that) {
    return Objects.equals(myRevisionIds, that.myRevisionIds) && Objects.equals(myIntervals, that.myIntervals);
  }

  @Override
  public int hashCode() {
    int result = Objects.hashCode(myRevisionIds);
    // Mixes in the interval hash with the usual factor 31, covering the same two fields that
    // selfEquals compares.
    result = 31 * result + Objects.hashCode(myIntervals);
    return result;
  }
}
