/*
 * Builds the "Reviews" tool window. It holds a single non-closable review list panel, and review
 * detail tabs may be added beside it. The list reloads when the window goes from hidden to
 * visible. It also reloads when draft reviews change or review-info events arrive, but only while
 * the window is showing. Changing the server URL or project id closes every detail tab. Draft
 * detail tabs whose drafts no longer exist are closed too. The static helpers look the window up
 * by id and return nothing once the project is disposed.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.events.ReviewInfoChangedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.reviews.Review;
import com.jetbrains.upsource.idea.reviews.ReviewBase;
import com.jetbrains.upsource.idea.reviews.UpsourceReviewToolWindowPanel;
import com.jetbrains.upsource.idea.reviews.details.ReviewDetailsUtilKt;
import com.jetbrains.upsource.idea.reviews.draft.GhostReviewsManagerService;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;

import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceToolWindowFactory implements ToolWindowFactory, DumbAware {

  public static final String TOOL_WINDOW_ID = "Reviews";

  @Override
  public void createToolWindowContent(@NotNull final Project project, @NotNull final ToolWindow toolWindow) {
    final ContentManager contentManager = toolWindow.getContentManager();
    final UpsourceReviewToolWindowPanel panel = new UpsourceReviewToolWindowPanel(project);
    final Content content = ContentFactory.SERVICE.getInstance().createContent(panel, "", false);
    // Ties the panel's lifetime to the content, so disposing the tab disposes the panel.
    Disposer.register(content, panel);

    content.setCloseable(false);
    content.setPreferredFocusableComponent(panel.getPreferredFocusedComponent());
    contentManager.addContent(content);
    // The list tab's title is recomputed whenever the tab count changes.
    contentManager.addContentManagerListener(new ContentManagerAdapter() {
      @Override
      public void contentAdded(ContentManagerEvent event) {
        updateReviewsListContentDisplayName(content, contentManager);
      }

      @Override
      public void contentRemoved(ContentManagerEvent event) {
        updateReviewsListContentDisplayName(content, contentManager);
      }
    });

    ToolWindowManagerEx manager = (ToolWindowManagerEx)ToolWindowManager.getInstance(project);
    final boolean visible = toolWindow.isVisible();
    manager.addToolWindowManagerListener(new ToolWindowManagerAdapter() {
      // Seeded with the visibility at creation time. stateChanged fires for any tool-window
      // change, so this remembered state limits reloading to the hidden-to-visible transition.
      private boolean myState = visible;

      @Override
      public void stateChanged() {
        final ToolWindow window = getToolWindow(project);
        if (window == null) return;
        final boolean visible = window.isVisible();
        if (visible && !myState) {
          panel.reloadReviews();
        }
        myState = visible;
      }
    });

    // Each service lookup is null-checked and its listener is skipped when the service is absent.
    final GhostReviewsManagerService ghostManager = GhostReviewsManagerService.getInstance(project);
    if (ghostManager != null) {
      ghostManager.addListener(() -> {
        reloadReviewsIfVisible(project, panel);
        closeObsoleteDraftReviewDetailsTabs(project);
      });
    }

    final UpsourceEventsManager eventsManager = UpsourceEventsManager.getInstance(project);
    if (eventsManager != null) {
      eventsManager.addListener(ReviewInfoChangedEventDescriptor.INSTANCE, new UpsourceEventListener<ReviewDescriptor>() {
        @Override
        public void onEventTriggered(@Nullable ReviewDescriptor data) {
          reloadReviewsIfVisible(project, panel);
        }

        // Also reloads after an event resubscription.
        @Override
        public void onResubscribed() {
          reloadReviewsIfVisible(project, panel);
        }
      });
    }

    final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    if (settings != null) {
      settings.addListener(new Runnable() {
        // This snapshot lets run react only when the URL or project id actually changes and ignore
        // every other settings update.
        private String myUpsourceUrl = settings.getUpsourceUrl();
        private String myProjectId = settings.getProjectId();

        @Override
        public void run() {
          final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
          if (settings != null) {
            final String projectId = settings.getProjectId();
            final String upsourceUrl = settings.getUpsourceUrl();
            if (!Comparing.equal(projectId, myProjectId) || !Comparing.equal(upsourceUrl, myUpsourceUrl)) {
              myProjectId = projectId;
              myUpsourceUrl = upsourceUrl;
              // The predicate always returns true, so every review detail tab is closed because it
              // belongs to the old server or project.
              closeReviewDetailsTabs(project, (review) -> true);
            }
          }
        }
      });
    }
  }

  /**
   * Closes every tab whose content carries a review matching the predicate. The list tab has no
   * review, so it is never removed here.
   */
  public static void closeReviewDetailsTabs(@NotNull final Project project, @NotNull Predicate<Review> predicate) {
    ToolWindow toolWindow = getToolWindow(project);
    if (toolWindow == null) {
      return;
    }
    final ContentManager contentManager = toolWindow.getContentManager();
    for (Content content : contentManager.getContents()) {
      Review review = ReviewDetailsUtilKt.getReview(content);
      if (review != null && predicate.test(review)) {
        // The true argument also disposes the removed content, which in turn disposes its
        // registered component.
        contentManager.removeContent(content, true);
      }
    }
  }

  private static void updateReviewsListContentDisplayName(Content content, ContentManager contentManager) {
    // The title is blank while the list is the only tab. With one tab the title is empty, and
    // after a details tab opens the count is 2 and the list gets its localized name.
    content.setDisplayName(contentManager.getContentCount() > 1 ? UpsourceBundle.message("review.tool.window.content.name") : "");
  }

  private static void closeObsoleteDraftReviewDetailsTabs(@NotNull Project project) {
    ToolWindow toolWindow = getToolWindow(project);
    if (toolWindow == null) {
      return;
    }
    final ContentManager contentManager = toolWindow.getContentManager();
    // Records whether a removed tab was the selected one, so selection can return to the list
    // afterwards.
    boolean shouldBackSelection = false;
    UncommittedReviewsManager uncommittedReviewsManager = UncommittedReviewsManager.getInstance(project);
    if (uncommittedReviewsManager == null) {
      return;
    }
    // The IDs of drafts that still exist. Any draft detail tab whose ID is missing from this set
    // is obsolete.
    final Set<String> existingDraftIds = ContainerUtil.map2Set(uncommittedReviewsManager.getReviews(), ReviewBase::getId);
    for (Content content : contentManager.getContents()) {
      Review review = ReviewDetailsUtilKt.getReview(content);
      if (review instanceof UncommittedReview && !existingDraftIds.contains(review.getId())) {
        // Selection is checked before removal, while the content is still present in the manager.
        shouldBackSelection = shouldBackSelection || contentManager.getSelectedContent() == content;
        contentManager.removeContent(content, true);
      }
    }
    if (shouldBackSelection) {
      // Moves the selection back to the review list tab, found by its panel type.
      final Content content = ContainerUtil
        .find(contentManager.getContents(), content1 -> content1.getComponent() instanceof UpsourceReviewToolWindowPanel);
      if (content != null) {
        contentManager.setSelectedContent(content);
      }
    }
  }

  /**
   * Reloads only while the window is showing, leaving hidden windows to reload when they next
   * become visible.
   */
  private static void reloadReviewsIfVisible(Project project, UpsourceReviewToolWindowPanel panel) {
    final ToolWindow window = getToolWindow(project);
    if (window != null && window.isVisible()) {
      panel.reloadReviews();
    }
  }

  @Nullable
  public static ToolWindow getToolWindow(@NotNull Project project) {
    // The lookup runs inside a read action and yields null for a disposed project, so every caller
    // must handle null.
    return ApplicationManager.getApplication().<ToolWindow>runReadAction(() -> {
      if (project.isDisposed()) return null;
      return ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    });
  }
}
