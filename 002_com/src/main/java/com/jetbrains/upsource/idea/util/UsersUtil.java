/*
 * Helpers for user lists in the IDE: a popup for picking a user to mention, HTML for a presence
 * dot, and a background timezone update. The mention popup goes through showUsersChooserPopup,
 * which supplies the configured project id and a show action bound to the caller's modality. The
 * connector callback then builds the popup. As the filter changes, the popup fetches matching user
 * ids and their presence from the Upsource client.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.common.ColorUtilities;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsersUtil
{
    @NotNull
    public static final Color USER_PRESENCE_ONLINE_COLOR = new Color(2595102);
    @NotNull
    public static final Color USER_PRESENCE_OFFLINE_COLOR = new Color(13421772);

    private static final Logger LOG = Logger.getInstance(UsersUtil.class);

    private UsersUtil()
    {
    }

    /**
     * Does nothing if no project id is configured or the connector callback receives null.
     * Otherwise the FullUserInfo of each chosen item is handed to consumer after the popup's own
     * handling.
     */
    public static void showUsersForMentionChooserPopup(
            @NotNull final Project project,
            @NotNull final Set<String> excludedUserIds,
            @NotNull final RelativePoint relativePoint,
            @NotNull final String title,
            @NotNull final JComponent context,
            @NotNull final Consumer<FullUserInfo> consumer
    )
    {
        showUsersChooserPopup(
                project,
                relativePoint,
                context,
                (projectId, popupConsumer) -> AuthManager.getUpsourceConnector(project, connector -> {
                    // With no connector no popup is built, so the show action is never called.
                    if (connector == null) {
                        return;
                    }

                    final ListPopupWithProgress<UserInfoItem> popup = new ListPopupWithProgress<UserInfoItem>(
                            title,
                            20,
                            200,
                            true
                    )
                    {
                        @NotNull
                        @Override
                        public List<UserInfoItem> loadData(@NotNull final String filter)
                        {
                            // Called with the popup's filter text. Each query goes to the server
                            // again, leaves out the excluded ids, and wraps the results as items
                            // whose text carries presence.
                            return ContainerUtil.map(
                                    loadUserInfosForMention(project, connector, projectId, excludedUserIds, filter),
                                    UserInfoItem::new
                            );
                        }

                        @Override
                        protected void onItemChosen(@NotNull final UserInfoItem selectedValue)
                        {
                            // Base handling runs first, then the caller receives the user.
                            super.onItemChosen(selectedValue);
                            consumer.consume(selectedValue.getFullUserInfo());
                        }
                    };

                    popupConsumer.consume(popup);
                }, true)
        );
    }

    /**
     * Passes the configured project id and a show action to consumer, which decides when to build
     * and show the popup, possibly later from a callback.
     */
    public static void showUsersChooserPopup(
            @NotNull final Project project,
            @NotNull final RelativePoint relativePoint,
            @NotNull final JComponent context,
            @NotNull final BiConsumer<String, Consumer<ListPopupWithProgress<?>>> consumer
    )
    {
        final UpsourceProjectSettings upsourceProjectSettings = UpsourceProjectSettings.getInstance(project);
        final String projectId = upsourceProjectSettings != null ? upsourceProjectSettings.getProjectId() : null;
        // Missing settings or an empty id end the call silently, before consumer is invoked.
        if (projectId == null || projectId.isEmpty()) {
            return;
        }

        // Modality is read from context now, on the calling thread, so a popup shown later from a
        // callback still uses it.
        final ModalityState modalityState = ModalityState.stateForComponent(context);
        consumer.accept(projectId, popup -> popup.show(project, relativePoint, modalityState));
    }

    /**
     * Makes two requests: first the ids matching the query, then info with presence for the ids
     * left. Example: ids [a, b, c] with excluded {b} and info only for a gives [a]. Order follows
     * the id collection.
     */
    @NotNull
    private static List<FullUserInfo> loadUserInfosForMention(
            @NotNull final Project project,
            @NotNull final UpsourceConnector connector,
            @NotNull final String projectId,
            @NotNull final Set<String> excludedUserIds,
            @NotNull final String query
    )
    {
        // Failures in this lookup go to a logging consumer, while failures in the user info
        // request below go to a notifying one.
        final Collection<String> userIds = connector.getClient().getUsersForMention(
                projectId,
                null,
                null,
                null,
                query,
                new LoggingThrowableConsumer(LOG)
        );
        // Removes in place from the returned collection before info is requested, so no info is
        // ever requested for excluded users.
        userIds.removeAll(excludedUserIds);
        // With nothing left, the second request is skipped.
        if (userIds.isEmpty()) {
            //noinspection Convert2Diamond
            return Collections.<FullUserInfo>emptyList();
        }

        final Map<String, FullUserInfo> userInfos = connector.getUserInfosWithPresence(
                userIds,
                new NotifyingThrowableConsumer(project, LOG)
        );
        // Ids with no entry in the map are dropped rather than turned into null elements.
        return ContainerUtil.mapNotNull(userIds, userInfos::get);
    }

    /**
     * Returns a bullet in the online or offline color. Null yields an empty string, so no dot
     * appears.
     */
    @NotNull
    public static String getUserPresenceInlineHtml(@Nullable Boolean isOnline)
    {
        if (isOnline == null) {
            return "";
        }

        return "<font size=\"4\" color=\"" + ColorUtilities.toHex(isOnline ? USER_PRESENCE_ONLINE_COLOR : USER_PRESENCE_OFFLINE_COLOR) + "\">&nbsp;&bull;</font>";
    }

    /**
     * Looks up an id of the current user on a pooled thread and sends the timezone offset update
     * for it. Nothing is sent without a connector or an id, and failures are only logged.
     */
    public static void updateUserTimezoneOffset(@NotNull final Project project)
    {
        AuthManager.getUpsourceConnector(project, connector -> {
            if (connector == null) {
                return;
            }

            Util.executeOnPooledThread(() -> {
                final LoggingThrowableConsumer exceptionConsumer = new LoggingThrowableConsumer(LOG);

                final String userId = connector.getSomeOfCurrentUserIds(exceptionConsumer);
                if (userId != null) {
                    connector.getClient().updateUserTimezoneOffset(userId, exceptionConsumer);
                }
            });
        }, false);
    }

    /**
     * List item wrapping one user. Its toString is the HTML text the popup displays.
     */
    public static class UserInfoItem
    {
        @NotNull
        private final FullUserInfo myFullUserInfo;


        public UserInfoItem(@NotNull final FullUserInfo fullUserInfo)
        {
            myFullUserInfo = fullUserInfo;
        }

        @Override
        public String toString()
        {
            // The current user gets null presence, so no dot follows their own name.
            return "<html>" + myFullUserInfo.getName() + getUserPresenceInlineHtml(myFullUserInfo.isMe() ? null : myFullUserInfo.isOnline()) + "</html>";
        }

        /**
         * Equality and hash use only the user id, so two items for the same user match even if
         * other fields differ.
         */
        @Override
        public int hashCode()
        {
            return myFullUserInfo.getUserId().hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            return obj == this
                    || obj != null && obj.getClass() == getClass() && ((UserInfoItem)obj).myFullUserInfo.getUserId().equals(myFullUserInfo.getUserId());
        }

        @NotNull
        public FullUserInfo getFullUserInfo()
        {
            return myFullUserInfo;
        }
    }
}
