/*
 * Holds the id, state and per-role participant ids shared by reviews, and resolves those ids into
 * user infos. getParticipants copies the stored map while holding its monitor, so callers get
 * independent sets. loadParticipantInfos gathers the distinct ids from that copy, fetches them in
 * one connector call and rebuilds the role grouping from the answer.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewState;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class ReviewBase extends Review {
  private static final Logger LOG = Logger.getInstance(ReviewBase.class);
  @NotNull private final String myReviewId;
  @NotNull private final ReviewState myState;
  /**
   * Protected so subclasses can reach it; getParticipants reads it only inside synchronized
   * (myParticipants).
   */
  @NotNull protected final Map<ReviewParticipantRole, Set<String>> myParticipants;

  public ReviewBase(@NotNull String reviewId,
                       @NotNull ReviewState state,
                       @NotNull Map<ReviewParticipantRole, Set<String>> participants) {
    myReviewId = reviewId;
    myState = state;
    myParticipants = participants;
  }


  @Override
  @NotNull
  public String getId() {
    return myReviewId;
  }


  @NotNull
  public ReviewState getState() {
    return myState;
  }

  @Override
  @NotNull
  public Map<ReviewParticipantRole, List<FullUserInfo>> loadParticipantInfos(@NotNull final Project project, @NotNull final UpsourceConnector connector) {
    Map<ReviewParticipantRole, Set<String>> participants = getParticipants();
    Set<String> userIds = new HashSet<>();
    // A user who holds several roles is collected once, so the connector is asked about each id a
    // single time.
    for (Set<String> list : participants.values()) {
      userIds.addAll(list);
    }
    // With no participants at all the method returns an empty map without contacting the server.
    if (userIds.size() == 0) {
      return Collections.emptyMap();
    }

    // Failures during the lookup go to a NotifyingThrowableConsumer built from the project and
    // this class's logger.
    Map<String, FullUserInfo> userId2Info = connector.getUserInfosWithPresence(userIds, new NotifyingThrowableConsumer(project, LOG));

    Map<ReviewParticipantRole, List<FullUserInfo>> result = new EnumMap<>(ReviewParticipantRole.class);
    for (Map.Entry<ReviewParticipantRole, Set<String>> entry : participants.entrySet()) {
      ReviewParticipantRole role = entry.getKey();
      // mapNotNull drops ids the connector did not return, so a role's list can be shorter than
      // its id set or empty; for example reviewers {a, b} with only a resolved gives [info of a].
      List<FullUserInfo> infos = ContainerUtil.mapNotNull(entry.getValue(), userId2Info::get);
      result.put(role, infos);
    }
    return result;
  }

  @NotNull
  @Override
  public Map<ReviewParticipantRole, Set<String>> getParticipants() {
    // Each set is copied as well as the map, so changes made by callers never reach the stored
    // sets.
    synchronized (myParticipants) {
      EnumMap<ReviewParticipantRole, Set<String>> set = new EnumMap<>(ReviewParticipantRole.class);
      for (Map.Entry<ReviewParticipantRole, Set<String>> e : myParticipants.entrySet()) {
        set.put(e.getKey(), new HashSet<>(e.getValue()));
      }
      return set;
    }
  }
}
