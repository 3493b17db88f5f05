/*
 * Sends plugin feature-usage statistics to the server. The public entry point must be called on
 * the dispatch thread. It asks AuthManager for a connector using the given progress mode. If a
 * connector is obtained, it reports the feature name in lower case under a fixed category. When
 * called from the dispatch thread, the network call is moved to a pooled thread.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatisticsUtil {
  private static final Logger LOG = Logger.getInstance(StatisticsUtil.class);

  private static final String FEATURE_CATEGORY_ID = "idea_plugin";

  private StatisticsUtil() {
  }

  private static void reportFeatureUsed(@NotNull UpsourceConnector connector, @NotNull Feature feature) {
    Runnable r = () -> {
      // For example, GOTO_REVIEW is sent as goto_review, and errors are passed to a
      // LoggingThrowableConsumer built on LOG.
      connector.getClient().reportFeatureUsed(FEATURE_CATEGORY_ID, feature.name().toLowerCase(), new LoggingThrowableConsumer(LOG));
    };

    // Off the dispatch thread the report runs inline; on it, the report is deferred so the UI
    // thread is not blocked by the request.
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      r.run();
    }
    else {
      Util.executeOnPooledThread(r);
    }
  }

  public static void reportFeatureUsed(@NotNull Project project, @NotNull Feature feature) {
    reportFeatureUsed(project, feature, ProgressMode.DEAF);
  }

  /**
   * Reports the feature usage once an Upsource connector is available.
   */
  public static void reportFeatureUsed(@NotNull Project project, @NotNull Feature feature, @Nullable ProgressMode progressMode) {
    Util.assertDispatchThread();
    AuthManager.getUpsourceConnector(project, result -> {
      if (result != null) {
        reportFeatureUsed(result, feature);
      }
    }, progressMode, true);
  }

  public enum Feature {
    CREATE_REVIEW_OR_ATTACH_REVISIONS,
    NEW_DISCUSSION_IN_EDITOR,
    REVIEW_CHANGES,
    GOTO_REVIEW,
    GOTO_REVIEW_FROM_REVISIONS,
    DETACH_REVISIONS_FROM_REVIEW,
    NEW_DISCUSSION_IN_DIFF,
    CHANGE_HUB_USER,
    OPEN_REVISION_IN_BROWSER,
    REVIEW_FROM_COMMIT_DIALOG,
    COMPLETE_RESUME_REVIEW,
    CLOSE_REOPEN_REVIEW,
    OPEN_REVIEW_IN_BROWSER,
    OPEN_FILE_IN_BROWSER,
    OPEN_DIFF_IN_BROWSER,
    COPY_FILE_LINK,
    COPY_REVISION_LINK
  }
}
