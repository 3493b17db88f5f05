/*
 * Builds a review snapshot from a FullReviewInfo sent by the server, keeping each role's
 * participants as pairs of user id and review state. The static create factory rejects descriptors
 * with an empty review or project id, groups participants by role through computeParticipants, and
 * passes an id-only copy of that grouping to ReviewBase so that getParticipants and
 * loadParticipantInfos work on ids alone. Most getters read straight from the stored
 * ReviewDescriptor, while getParticipantState looks up one user's state within one role.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.FullReviewInfo;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.ReviewParticipant;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewParticipantState;
import com.jetbrains.upsource.idea.client.ReviewState;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadedReview extends ReviewBase {
  @NotNull private final String myProjectId;

  @NotNull private final Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> myParticipantsMap;
  @NotNull private final ReviewDescriptor myDescriptor;
  @NotNull private final LoadedReviewOperationsHandler myOperationsHandler;

  private final boolean myRemoved;

  @Nullable
  public static LoadedReview create(@NotNull FullReviewInfo fullReviewInfo) {
    ReviewDescriptor reviewDescriptor = fullReviewInfo.getReviewDescriptor();
    final String idStr = reviewDescriptor.getReviewId();
    final String projectId = reviewDescriptor.getProjectId();
    // Returns null rather than throwing, so every caller of create must handle a review that could
    // not be built because either id is empty.
    if (idStr.length() <= 0 || projectId.length() <= 0) {
      return null;
    }
    Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> participants = computeParticipants(fullReviewInfo);

    return new LoadedReview(idStr, projectId, participants, reviewDescriptor, fullReviewInfo.isRemoved());
  }

  private LoadedReview(@NotNull final String reviewId,
                       @NotNull final String projectId,
                       @NotNull Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> participantsMap,
                       @NotNull ReviewDescriptor descriptor,
                       final boolean removed) {
    // toBaseParticipantsMap builds new sets, so the base class's id sets and myParticipantsMap are
    // separate collections describing the same users.
    super(reviewId, descriptor.getState(), toBaseParticipantsMap(participantsMap));
    myProjectId = projectId;
    myParticipantsMap = participantsMap;
    myDescriptor = descriptor;
    myRemoved = removed;

    // Has to run after myDescriptor is assigned, because isTrackingPullRequest reads it; the
    // handler's last argument is true exactly when the review does not track a pull request.
    myOperationsHandler = new LoadedReviewOperationsHandler(this.getId(), myProjectId, !isTrackingPullRequest());
  }

  /**
   * Drops the states and keeps only user ids per role; for example {REVIEWER: {(u1, ACCEPTED),
   * (u2, REJECTED)}} becomes {REVIEWER: {u1, u2}}, and two pairs for the same user collapse to one
   * id.
   */
  private static Map<ReviewParticipantRole, Set<String>> toBaseParticipantsMap(
    Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> map) {
    Map<ReviewParticipantRole, Set<String>> result = new HashMap<>();
    for (Map.Entry<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> entry : map.entrySet()) {
      Set<String> value = ContainerUtil.map2Set(entry.getValue(), pair -> pair.getFirst());
      result.put(entry.getKey(), value);
    }
    return result;
  }

  /**
   * Groups the server's participant list into an EnumMap by role, skipping entries with no role or
   * an empty user id, so the map's keys only ever hold roles that at least one such participant
   * had.
   */
  @NotNull
  private static Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> computeParticipants(@NotNull FullReviewInfo reviewInfo) {
    Map<ReviewParticipantRole, Set<Pair<String, ReviewParticipantState>>> participants;
    participants = new EnumMap<>(ReviewParticipantRole.class);
    List<ReviewParticipant> participantsInReview = reviewInfo.getParticipants();
    for (ReviewParticipant participant : participantsInReview) {
      ReviewParticipantRole role = participant.getRole();
      if (role == null) continue;
      String participantId = participant.getUserId();
      if (participantId.isEmpty()) continue;

      Set<Pair<String, ReviewParticipantState>> set = participants.computeIfAbsent(role, k -> new HashSet<>());
      ReviewParticipantState state = participant.getState();
      // The role's set was already created above, so a participant with a null state still makes
      // its role appear in the map, possibly with an empty set, while the user id itself is left
      // out.
      if (state == null) continue;

      // Pairs compare on both id and state, so the same user listed twice with different states
      // yields two entries in the role's set.
      set.add(Pair.create(participantId, state));
    }

    return participants;
  }

  @Override
  @Nullable
  public String getTitle() {
    return myDescriptor.getTitle();
  }

  @Override
  @NotNull
  public ReviewOperationsHandler getOperationsHandler() {
    return myOperationsHandler;
  }

  @NotNull
  public String getProjectId() {
    return myProjectId;
  }

  @Override
  public boolean isClosed() {
    return myDescriptor.getState() == ReviewState.CLOSED;
  }

  @Override
  public boolean isTrackingPullRequest() {
    return myDescriptor.isPullRequest();
  }

  @Override
  @Nullable
  public String getBranch() {
    return myDescriptor.getBranch();
  }

  @Override
  public boolean isIncomplete() {
    FullReviewInfo info = myDescriptor.getFullInfo();
    // An open review counts as incomplete unless its full info exists and says it is ready to
    // close; for example, OPEN with isReadyToClose true gives false, and a CLOSED review always
    // gives false.
    return myDescriptor.getState() == ReviewState.OPEN && (info == null || !info.isReadyToClose());
  }

  public boolean isRemoved() {
    return myRemoved;
  }

  /**
   * Scans the role's set linearly and returns the first pair whose id matches; null means the role
   * has no set or the user is not in it.
   */
  @Nullable
  public ReviewParticipantState getParticipantState(@NotNull final String userId, @NotNull final ReviewParticipantRole role) {
    final Set<Pair<String, ReviewParticipantState>> set = myParticipantsMap.get(role);
    if (set == null) return null;
    for (Pair<String, ReviewParticipantState> pair : set) {
      if (userId.equals(pair.getFirst())) {
        return pair.getSecond();
      }
    }
    return null;
  }
}
