/*
 * Abstract contract for a review as the plugin sees it: id and title, participant ids grouped by
 * role, closed, incomplete and pull-request flags, branch, and an operations handler.
 * loadParticipantInfos resolves those participant ids into user infos through an UpsourceConnector
 * for a given Project.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Review {

  @NotNull
  public abstract String getId();

  @Nullable
  public abstract String getTitle();

  @NotNull
  public abstract Map<ReviewParticipantRole, List<FullUserInfo>> loadParticipantInfos(@NotNull Project project, @NotNull UpsourceConnector connector);

  @NotNull
  public abstract ReviewOperationsHandler getOperationsHandler();

  public abstract boolean isClosed();

  /**
   * ReviewBase answers with a fresh copy on each call, so callers may modify the returned sets.
   */
  @NotNull
  public abstract Map<ReviewParticipantRole, Set<String>> getParticipants();

  public abstract boolean isTrackingPullRequest();

  @Nullable
  public abstract String getBranch();

  public abstract boolean isIncomplete();
}
