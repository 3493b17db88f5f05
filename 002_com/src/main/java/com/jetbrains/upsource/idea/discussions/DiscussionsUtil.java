/*
 * Static helpers around discussions: they gather avatar URLs and user ids from comments, map a
 * text range from one version of a text onto another, send a discussion flag change to the server,
 * resolve the discussion behind an action event and build a row of label components for a header.
 * The interpolateTextRange overloads form a chain: the three-argument form passes ignoreOverlaps
 * as true, and the boolean form calls the Ref form, which does the diff work. A flag update needs
 * a configured project id and a connector supplied by AuthManager through a callback.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.diff.fragments.DiffFragment;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.TextRangeInterpolator;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.UpsourceDataKeys;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.CommentDescriptor;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.DiscussionLabel;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.details.DiscussionBaseUI;
import com.jetbrains.upsource.idea.discussions.markdown.LegacyCommentLabel;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionsUtil {
  private static final Logger LOG = Logger.getInstance(DiscussionsUtil.class);

  private DiscussionsUtil() {
  }

  public static void installHyperlinkHandlerInComment(@NotNull Component component) {
    LegacyCommentLabel.installHyperlinkHandler(component);
  }

  @NotNull
  public static Set<String> getAvatarUrls(@NotNull Discussion discussion) {
    // The set removes duplicate URLs, for example when one author wrote several comments, and
    // comments without an avatar are skipped.
    Set<String> urls = new HashSet<String>();
    for (Comment comment : discussion.getCommentsList()) {
      final String avatarUrl = comment.getAvatarUrl();
      if (avatarUrl != null) {
        urls.add(avatarUrl);
      }
    }
    return urls;
  }

  public static void addUserIds(@NotNull Set<String> userIds, @NotNull Set<String> userIdsWithPresence,
                                       @Nullable DiscussionInFile discussion) {
    // A null discussion adds nothing. Comment authors go into the presence set, while users found
    // in reactions go into the plain set through Reaction.addUserIds.
    if (discussion == null) return;
    for (CommentDescriptor comment : discussion.getComments()) {
      userIdsWithPresence.add(comment.getAuthorId());
      Reaction.addUserIds(userIds, comment.getReactions());
    }
  }

  @Nullable
  public static TextRange interpolateTextRange(@NotNull TextRange textRange, @NotNull String originalText, @NotNull String targetText) {
    // The default accepts overlaps, so the mapped range is returned even when it touched an edited
    // fragment.
    return interpolateTextRange(textRange, originalText, targetText, true);
  }

  @Nullable
  public static TextRange interpolateTextRange(@NotNull TextRange textRange, @NotNull String originalText, @NotNull String targetText, boolean ignoreOverlaps) {
    // The flag starts as false and the interpolator may set it when the range overlaps a change;
    // only when overlaps are not ignored does that flag turn the result into null.
    final Ref<Boolean> overlaps = new Ref<Boolean>(false);
    final TextRange interpolatedRange = interpolateTextRange(textRange, originalText, targetText, overlaps);
    if (!ignoreOverlaps && overlaps.get()) {
      return null;
    }
    return interpolatedRange;
  }

  @NotNull
  public static TextRange interpolateTextRange(@NotNull TextRange textRange,
                                               @NotNull String originalText,
                                               @NotNull String targetText, @NotNull Ref<Boolean> overlaps) {
    // The original text is diffed against the target text, and the range is shifted through the
    // resulting fragments.
    final Collection<DiffFragment> fragments = Util.buildDiffFragments(originalText, targetText);
    return TextRangeInterpolator.interpolateByDiffFragments(textRange, fragments, overlaps);
  }

  public static void updateDiscussionFlag(@NotNull final Project project, @NotNull final String id, @NotNull final DiscussionFlag flag,
                                          final boolean value, final boolean showProgress) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    // Missing settings or an unset project id make the update return without sending any request.
    final String projectId = settings != null ? settings.getProjectId() : null;
    if (projectId == null) return;
    AuthManager.getUpsourceConnector(project, new Consumer<UpsourceConnector>() {
      @Override
      public void consume(final UpsourceConnector connector) {
        // The connector arrives through the callback; a null connector ends the update without a
        // request.
        if (connector == null) return;

        final Runnable r = new Runnable() {
          @Override
          public void run() {
            // Failures of the request are passed to a NotifyingThrowableConsumer built from the
            // project and this class's logger.
            connector.getClient().getDiscussionsClient().changeDiscussionFlag(projectId, id, flag, value,
                                                                              new NotifyingThrowableConsumer(project, LOG));
          }
        };

        // The same request either runs as a titled background progress task or runs silently on a
        // pooled thread.
        if (showProgress) {
          Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("saving.discussion.status.progress"), new SimpleTask() {
            @Override
            public void run() {
              r.run();
            }
          });
        } else {
          Util.executeOnPooledThread(r);
        }
      }
    }, true);
  }

  @Nullable
  public static Discussion getDiscussion(@NotNull AnActionEvent e) {
    DiscussionBaseUI discussionBaseUI = UpsourceDataKeys.DISCUSSION_BASE_UI_KEY.getData(e.getDataContext());
    // Returns null when the data context holds no discussion UI.
    return discussionBaseUI != null ? discussionBaseUI.getDiscussion() : null;
  }

  @Nullable
  public static LoadedDiscussion getLoadedDiscussion(@NotNull AnActionEvent e) {
    return getLoadedDiscussion(getDiscussion(e));
  }

  @Nullable
  public static LoadedDiscussion getLoadedDiscussion(@Nullable Discussion discussion) {
    // instanceof is false for null, so a null discussion also yields null.
    return discussion instanceof LoadedDiscussion ? (LoadedDiscussion)discussion : null;
  }

  public static void addLabelsPanel(@NotNull JPanel headerPanel, @NotNull Discussion discussion) {
    List<DiscussionLabel> labels = discussion.getLabels();
    // When there are no labels, nothing is added, so the header never gets an empty panel.
    if (labels.isEmpty()) return;

    final JPanel panel = createLabelsPanel(labels);
    // A 5-pixel top gap is added only when the header already holds components, to separate the
    // labels from them.
    if (headerPanel.getComponentCount() > 0) {
      panel.setBorder(IdeBorderFactory.createEmptyBorder(5, 0, 0, 0));
    }
    headerPanel.add(panel);
  }

  @NotNull
  private static JPanel createLabelsPanel(@NotNull List<DiscussionLabel> labels) {
    final JPanel panel = new NonOpaquePanel();
    // X_AXIS places the labels side by side in one row.
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    for (DiscussionLabel label : labels) {
      final JPanel labelPanel = new NonOpaquePanel(new DiscussionLabelComponent(label));
      // A 2-pixel right border spaces each label from the next one.
      labelPanel.setBorder(IdeBorderFactory.createEmptyBorder(0, 0, 0, 2));
      //noinspection SuspiciousNameCombination
      labelPanel.setMaximumSize(labelPanel.getPreferredSize());
      // Pinning both the maximum and the minimum size to the preferred size keeps BoxLayout from
      // stretching or squeezing a label.
      labelPanel.setMinimumSize(labelPanel.getPreferredSize());
      panel.add(labelPanel);
    }
    return panel;
  }
}
