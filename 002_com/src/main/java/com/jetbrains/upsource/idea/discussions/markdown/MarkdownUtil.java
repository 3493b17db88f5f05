/*
 * Renders the Markdown text of every MarkdownAware component found under the given component trees
 * and hands the resulting HTML back to those components. The public render call first obtains an
 * Upsource connector, then walks the trees on the caller's thread to capture each component's
 * text. Conversion to HTML and issue-link formatting run on a pooled thread through a shared
 * Alarm. The results are then grouped by apply task on the UI side, and the tasks run one after
 * another before runAfter is called.
 */
package com.jetbrains.upsource.idea.discussions.markdown;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.common.MarkdownUtilities;
import com.jetbrains.upsource.idea.util.IssueTrackerLinksUtil;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MarkdownUtil {
  private static final Logger LOG = Logger.getInstance(MarkdownUtil.class);
  /**
   * Created on first use and then shared by every render call, so all rendering requests queue on
   * the same pooled-thread alarm.
   */
  private static Alarm ourAlarm = null;

  private MarkdownUtil() {
  }

  /**
   * Entry point: with no roots, or when no connector can be obtained, runAfter is called at once
   * and nothing is rendered.
   */
  public static void render(@NotNull final Project project,
                            @NotNull final Collection<? extends Component> roots,
                            @NotNull final Runnable runAfter) {
    if (roots.isEmpty()) {
      runAfter.run();
      return;
    }

    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        runAfter.run();
        return;
      }
      render(project, roots, runAfter, connector);
    }, false);
  }

  /**
   * Collects the components first, so a tree with no MarkdownAware component finishes immediately
   * without scheduling any background work.
   */
  private static void render(@NotNull final Project project,
                             @NotNull final Collection<? extends Component> roots,
                             @NotNull final Runnable runAfter,
                             @NotNull final UpsourceConnector connector) {
    final List<Pair<MarkdownAware, String>> maAndTextPairs = new ArrayList<>();
    for (Component root : roots) {
      collectMarkdownAwareComponents(root, maAndTextPairs);
    }

    if (maAndTextPairs.isEmpty()) {
      runAfter.run();
      return;
    }

    if (ourAlarm == null)
      ourAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ApplicationManager.getApplication());
    // A delay of 0 means the work starts as soon as the pooled thread picks it up; the text pairs
    // were already captured on the calling thread.
    ourAlarm.addRequest(() -> renderAllAndApply(project, maAndTextPairs, connector, runAfter), 0);
  }

  /**
   * Runs on the pooled thread: each captured text is converted to HTML for the current light or
   * dark theme, then passed through issue-tracker link formatting with the connector.
   */
  private static void renderAllAndApply(@NotNull final Project project,
                                        @NotNull final List<Pair<MarkdownAware, String>> maAndTextPairs,
                                        @NotNull final UpsourceConnector connector,
                                        @NotNull final Runnable runAfter) {
    // If the project was disposed while the request waited, it returns without rendering or
    // applying anything.
    if (project.isDisposed()) {
      return;
    }
    final List<Pair<MarkdownAware, String>> maAndHtmlPairs = new ArrayList<>();
    try {
      for (Pair<MarkdownAware, String> pair : maAndTextPairs) {
        String html =
          MarkdownUtilities.render(pair.getSecond(), UIUtil.isUnderDarcula());
        html = IssueTrackerLinksUtil.formatHtmlWithIssueLinks(connector, project, html, new LoggingThrowableConsumer(LOG));
        maAndHtmlPairs.add(Pair.create(pair.getFirst(), html));
      }
    }
    finally {
      // Sits in finally, so if rendering throws partway through, the pairs already converted are
      // still applied and runAfter is still reached.
      Util.invokeLater(() -> {
        final Map<ApplyMarkdownTask, List<Pair<MarkdownAware, String>>> taskToPair =
          new HashMap<>();
        for (Pair<MarkdownAware, String> pair : maAndHtmlPairs) {
          ApplyMarkdownTask task = pair.first.getApplyTask();
          // Components that return equal apply tasks share one list, so each task is run once with
          // a batch. For example, three components where two share a task give two task runs.
          taskToPair.computeIfAbsent(task, (k) -> new ArrayList<>()).add(pair);
        }

        final List<Pair<ApplyMarkdownTask, List<Pair<MarkdownAware, String>>>> listToRun =
          new ArrayList<>();
        for (Map.Entry<ApplyMarkdownTask, List<Pair<MarkdownAware, String>>> entry : taskToPair.entrySet()) {
          listToRun.add(Pair.create(entry.getKey(), entry.getValue()));
        }

        // Tasks run in HashMap iteration order, not in the order the components were found.
        runSequentially(listToRun, 0, runAfter);
      });
    }
  }

  /**
   * Recursive chain: runs the task at index, and its completion callback advances to index + 1.
   * When index reaches the list size, the final callback runs, which is immediate for an empty
   * list.
   */
  private static void runSequentially
  (@NotNull final List<Pair<ApplyMarkdownTask, List<Pair<MarkdownAware, String>>>> list, final int index,
   @NotNull final Runnable callback) {
    if (index == list.size()) {
      callback.run();
      return;
    }

    final Pair<ApplyMarkdownTask, List<Pair<MarkdownAware, String>>> pair = list.get(index);
    final ApplyMarkdownTask task = pair.first;
    // The task takes Kotlin pairs, so each platform Pair is converted before the call; the
    // completion lambda must return a value, hence the null.
    final List<kotlin.Pair<MarkdownAware, String>> mappedList =
      ContainerUtil.map(pair.second, p -> new kotlin.Pair<>(p.first, p.second));
    // each task starts only after the previous one has reported completion
    task.run(mappedList, () -> {
          runSequentially(list, index + 1, callback);
          return null;
        }
    );
  }

  /**
   * Depth-first search: a MarkdownAware component is recorded with its current text and its own
   * children are not searched further.
   */
  private static void collectMarkdownAwareComponents(@NotNull Component component,
                                                     @NotNull List<Pair<MarkdownAware, String>> result) {
    if (component instanceof MarkdownAware) {
      MarkdownAware ma = (MarkdownAware)component;
      result.add(Pair.create(ma, ma.getTextToMarkdown()));
    }
    else if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        collectMarkdownAwareComponents(child, result);
      }
    }
  }

  public static void initializeIfNecessary() {
    MarkdownUtilities.initializeIfNecessary(UIUtil.isUnderDarcula());
  }
}
