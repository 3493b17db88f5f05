/*
 * Shows a review participant's avatar with an optional status mark and presence circle. Only for a
 * reviewer of a LoadedReview does the participant's state matter: ACCEPTED or REJECTED picks a
 * mark icon and appends a localized label to the tooltip. Other roles, other review types and
 * other states keep the plain user name as tooltip and no mark.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.util.ui.JBUI;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewParticipantState;
import com.jetbrains.upsource.idea.util.AvatarComponent;
import com.jetbrains.upsource.idea.util.UsersUtil;

import icons.UpsourceIcons;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReviewAvatarComponent extends AvatarComponent {

  /**
   * Scaled for the screen's UI scale; the component itself is 7 pixels larger in each direction,
   * so at scale 1 it is 29 by 29.
   */
  public static final int AVATAR_SIZE = JBUI.scale(22);

  public ReviewAvatarComponent(@NotNull Review review,
                               @NotNull String userName,
                               @NotNull String userId,
                               @NotNull ReviewParticipantRole role,
                               @NotNull BufferedImage image,
                               @Nullable Boolean isUserOnline)
  {
    super(image, new Dimension(AVATAR_SIZE + 7, AVATAR_SIZE + 7), 7);
    Icon mark = null;
    String tooltip = userName;
    if (review instanceof LoadedReview && role == ReviewParticipantRole.REVIEWER) {
      ReviewParticipantState state = ((LoadedReview)review).getParticipantState(userId, role);
      if (state == ReviewParticipantState.ACCEPTED) {
        mark = UpsourceIcons.ACCEPT_CHANGES;
        tooltip = tooltip + " (" + UpsourceBundle.message("participant.state.accepted") + ")";
      }
      else if (state == ReviewParticipantState.REJECTED) {
        mark = UpsourceIcons.RAISE_CONCERN;
        tooltip = tooltip + " (" + UpsourceBundle.message("participant.state.rejected") + ")";
      }
    }
    // mark stays null when the state matched neither ACCEPTED nor REJECTED.
    setMarkIcon(mark);
    setToolTipText(tooltip);
    // A null presence sets no circle at all; true or false picks the online or offline color.
    if (isUserOnline != null) {
      setMarkCircle(isUserOnline ? UsersUtil.USER_PRESENCE_ONLINE_COLOR : UsersUtil.USER_PRESENCE_OFFLINE_COLOR);
    }
  }
}
