/*
 * A dialog that takes a pasted stacktrace, checks it and opens it in a new Run tool window tab
 * built around AnalyzeStacktraceConsolePanel. The OK path validates the text, then calls the
 * private openStacktrace with the project ID given to the constructor. The public openStacktrace
 * reads the ID from UpsourceProjectSettings instead and does no validation. Both paths end in the
 * same descriptor and toolbar setup.
 */
package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.unscramble.AnalyzeStacktraceUtil;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import icons.UpsourceIcons;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnalyzeStacktraceDialog extends DialogWrapper {
  // Matches a single stack frame line, e.g. "at pkg.Class.method(File.java:42)"
  private static final Pattern STACK_TRACE_ELEMENT_PATTERN = Pattern.compile("^[\\w|\\s]*at\\s+(.+)\\.(.+)\\((.+):(\\d+)\\)\\s*$");

  private final Project myProject;
  private final AnalyzeStacktraceUtil.StacktraceEditorPanel myStacktraceEditorPanel;
  private final String myProjectId;

  public AnalyzeStacktraceDialog(@NotNull Project project, @NotNull String projectId) {
    super(project);
    myProject = project;
    myProjectId = projectId;
    // The editor panel is tied to the dialog's disposable, so it is released when the dialog
    // closes. It is filled from the clipboard before init() builds the UI through
    // createCenterPanel.
    myStacktraceEditorPanel = AnalyzeStacktraceUtil.createEditorPanel(project, myDisposable);
    myStacktraceEditorPanel.pasteTextFromClipboard();
    init();
  }

  @Override
  protected void doOKAction() {
    final String text = myStacktraceEditorPanel.getText();
    if (!hasAnyStacktraceLine(text)) {
      setErrorText("This text doesn't seem like a valid stacktrace");
      return;
    }

    if (text.length() > 100000) {
      setErrorText("Stacktrace should not exceed 100000 characters");
      return;
    }

    // Frames are trimmed and counted once each, so a frame that recursion repeats many times adds
    // only one to the count.
    if (getUniqueStacktraceLines(text).size() > 300) {
      setErrorText("Stacktrace should not contain more than 300 unique lines");
      return;
    }

    openStacktrace(myProject, myProjectId, text);
    super.doOKAction();
  }

  private static boolean hasAnyStacktraceLine(@NotNull String text) {
    return !getUniqueStacktraceLines(text).isEmpty();
  }

  @NotNull
  private static Set<String> getUniqueStacktraceLines(@NotNull String text) {
    final Set<String> lines = new HashSet<String>();
    for (String line : StringUtil.splitByLines(text)) {
      line = line.trim();
      // A frame with no file and line, such as "at pkg.Cls.run(Native Method)", does not match and
      // is not counted.
      if (STACK_TRACE_ELEMENT_PATTERN.matcher(line).matches()) {
        lines.add(line);
      }
    }
    return lines;
  }

  private static void openStacktrace(@NotNull final Project project, @NotNull final String projectId, @NotNull final String stacktrace) {
    final AnalyzeStacktraceConsolePanel consolePanel = new AnalyzeStacktraceConsolePanel(project, projectId, stacktrace);

    final RunContentDescriptor descriptor = new RunContentDescriptor(consolePanel.getConsoleView(),
            null,
            consolePanel,
            "Stacktrace in Upsource",
            UpsourceIcons.REVIEWS_TOOL_WINDOW) {
      @Override
      public boolean isContentReuseProhibited() {
        return true;
      }
    };

    final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    consolePanel.createToolbar(executor, descriptor);
    ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);
  }

  public static void openStacktrace(@NotNull final Project project, @NotNull final String stacktrace) {
    final UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(project);
    // If the settings or the project ID are missing, the call ends silently and nothing is shown.
    if (projectSettings == null) return;

    final String projectId = projectSettings.getProjectId();
    if (projectId == null) return;

    openStacktrace(project, projectId, stacktrace);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(new JLabel("Put a stacktrace here:"), BorderLayout.NORTH);
    panel.add(myStacktraceEditorPanel, BorderLayout.CENTER);

    return panel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    // Focus goes to the editor so the user can edit or paste right away.
    return myStacktraceEditorPanel;
  }
}
