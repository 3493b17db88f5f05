/*
 * Shows a pasted stack trace in a read-only console, asks the Upsource server in the background
 * which revisions could have produced it, and lets the user pick one of them from a toolbar combo
 * box. Picking a revision starts a second background request that maps each trace line to a file
 * path and commit id, and the result turns each "(File:line)" frame into a console hyperlink. The
 * detection state, revision list, user infos and current revision are shared between these tasks
 * and the toolbar actions, and are changed on the dispatch thread. The constructor starts
 * detection, detection selects the first revision, and that selection rebuilds the links. Links
 * open files through OpenFilesInRevisionsManager using the navigation mode from the second combo
 * box, and that mode is persisted between sessions.
 */
package com.jetbrains.upsource.idea.analyzeStacktrace;

import com.google.common.collect.Lists;
import com.intellij.execution.Executor;
import com.intellij.execution.filters.ExceptionFilter;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.EditorHyperlinkSupport;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.actions.ScrollToTheEndToolbarAction;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.text.DateFormatUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.OpenInBrowserActionBase;
import com.jetbrains.upsource.idea.OpenRevisionInBrowserAction;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.client.StacktraceInContextOfRevision;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.util.EnumBasedComboBoxAction;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Console panel that also acts as a DataProvider, so actions can obtain it through
 * ANALYZE_STACKTRACE_PANEL.
 */
final class AnalyzeStacktraceConsolePanel extends JPanel implements DataProvider {

  private static final Logger LOG = Logger.getInstance(AnalyzeStacktraceConsolePanel.class);

  /**
   * Application-level property that holds the name of a NavigationMode constant;
   * getDefaultSelectionMode reads it and NavigationModeComboBoxAction.itemChosen writes it.
   */
  private static final String PREFERRED_NAVIGATION_MODE_PROPERTY = "upsource.analyze.stacktrace.preferred.navigation.mode";

  public static final DataKey<AnalyzeStacktraceConsolePanel> ANALYZE_STACKTRACE_PANEL = DataKey.create("analyze.stacktrace.panel");

  private final Project myProject;
  private final String myProjectId;
  private final String myStacktrace;
  private final ConsoleViewImpl myConsoleView;
  private final SelectRevisionComboBoxAction mySelectRevisionComboBoxAction = new SelectRevisionComboBoxAction();
  private final NavigationModeComboBoxAction myNavigationModeComboBoxAction = new NavigationModeComboBoxAction();
  /**
   * Drives the revision combo box text and popup contents; PENDING until the first detection
   * request finishes.
   */
  private DetectionState myDetectionState = DetectionState.PENDING;
  /**
   * Both stay null until setRevisions runs, and the combo box reads them only in the COMPLETE
   * state, which setRevisions sets.
   */
  private List<RevisionDescriptor> myRevisionDescriptors = null;
  private Map<String, FullUserInfo> myUserInfos = null;
  /**
   * First detected revision or the one the user picked; null when detection found nothing, which
   * also disables the open-in-browser action.
   */
  private RevisionDescriptor myCurrentRevision = null;
  private final OpenFilesInRevisionsManager myOpenFilesInRevisionsManager;

  public AnalyzeStacktraceConsolePanel(@NotNull Project project,
                                       @NotNull String projectId,
                                       @NotNull String stacktrace) {
    super(new BorderLayout());
    myProject = project;
    myProjectId = projectId;
    myOpenFilesInRevisionsManager = new OpenFilesInRevisionsManager(myProject, projectId, this);
    myStacktrace = stacktrace;

    JPanel mainPanel = new JPanel(new BorderLayout());
    add(mainPanel, BorderLayout.CENTER);

    myConsoleView = new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), false, false);
    // The trace is printed from offset 0 exactly as stored, so character offsets in myStacktrace
    // equal document offsets in the console; setStacktraceInContextOfRevision relies on this to
    // place hyperlinks.
    myConsoleView.print(myStacktrace + "\n", ConsoleViewContentType.ERROR_OUTPUT);
    mainPanel.add(myConsoleView.getComponent(), BorderLayout.CENTER);
    // Flushes so the printed text is already in the editor before links or scrolling are applied
    // to it.
    myConsoleView.flushDeferredText();

    DefaultActionGroup toolbarActionGroup = new DefaultActionGroup(
      mySelectRevisionComboBoxAction,
      new MyOpenRevisionInBrowserAction(),
      myNavigationModeComboBoxAction
    );
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("unknown", toolbarActionGroup, true);
    mainPanel.add(actionToolbar.getComponent(), BorderLayout.NORTH);

    // Starts the asynchronous revision detection; the state is PENDING meanwhile, so the combo box
    // shows "Detecting...".
    invokeDetectRequest();
    myConsoleView.scrollTo(0);
  }

  /**
   * Builds a vertical toolbar on the west side from the console's own actions, leaving out
   * scroll-to-end and clear-all, plus a close action bound to the given run descriptor.
   */
  public void createToolbar(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    DefaultActionGroup toolbarActions = new DefaultActionGroup();
    for(AnAction action : myConsoleView.createConsoleActions()) {
      if (!(action instanceof ScrollToTheEndToolbarAction) && !(action instanceof ConsoleViewImpl.ClearAllAction)) {
        toolbarActions.add(action);
      }
    }
    toolbarActions.add(new CloseAction(executor, descriptor, myProject));
    JPanel leftToolbar = new JPanel(new BorderLayout());
    leftToolbar.add(ActionManager.getInstance().createActionToolbar("unknown", toolbarActions, false).getComponent());
    add(leftToolbar, BorderLayout.WEST);
  }

  @NotNull
  public ConsoleView getConsoleView() {
    return myConsoleView;
  }

  @NotNull
  public Editor getEditor() {
    return myConsoleView.getEditor();
  }

  /**
   * Updates the combo box text at once, then, for a non-null revision, fetches the per-line
   * mapping for it in the background; a null revision sends no request and leaves the current
   * links unchanged.
   */
  private void setCurrentRevision(@Nullable RevisionDescriptor currentRevision) {
    Util.assertDispatchThread();
    myCurrentRevision = currentRevision;
    mySelectRevisionComboBoxAction.update();
    if(currentRevision == null) {
      return;
    }
    AuthManager.getUpsourceConnector(myProject, (UpsourceConnector connector) -> {
      if (connector == null) {
        return;
      }
      Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, "Analyzing stacktrace in context of revision", new SimpleTask() {
        @Override
        public void run() {
          // Reads myCurrentRevision when the task runs, not the parameter captured when it was
          // queued; errors are reported through the consumer rather than thrown.
          StacktraceInContextOfRevision stacktraceInContextOfRevision =
            connector.getStacktraceInContextOfRevision(
              myProjectId,
              myStacktrace,
              myCurrentRevision.getId(),
              new NotifyingThrowableConsumer(myProject, LOG)
            );
          // The result goes back through invokeLaterIfNeeded because
          // setStacktraceInContextOfRevision asserts it is on the dispatch thread.
          Util.invokeLaterIfNeeded(() -> setStacktraceInContextOfRevision(stacktraceInContextOfRevision));
        }
      });
    }, ProgressMode.BACKGROUND, true);
  }

  /**
   * Rebuilds every hyperlink in the console from the server's per-line mapping; a null mapping
   * leaves the console with no links at all.
   */
  private void setStacktraceInContextOfRevision(@Nullable StacktraceInContextOfRevision stacktraceInContextOfRevision) {
    Util.assertDispatchThread();
    // The panel may have been closed while the background request ran; touching a disposed editor
    // is skipped.
    if(myConsoleView.getEditor().isDisposed()) {
      return;
    }
    myConsoleView.flushDeferredText();
    EditorHyperlinkSupport hyperlinkSupport = myConsoleView.getHyperlinks();
    // Old links are cleared first, so switching revisions replaces the links instead of adding a
    // second set.
    hyperlinkSupport.clearHyperlinks();

    if (stacktraceInContextOfRevision == null) {
      return;
    }

    TextAttributes grayedHyperlinkAttributes = getGrayedHyperlinkAttributes();

    // The loop index is also the line index passed to getFullPath and getVcsCommitId, so the
    // server's mapping must follow the same line order as getLineRanges.
    List<TextRange> lineRanges = getLineRanges(myStacktrace);
    for(int lineNumber = 0; lineNumber < lineRanges.size(); lineNumber++) {
      TextRange lineRange = lineRanges.get(lineNumber);
      String line = lineRange.substring(myStacktrace);
      // The last pair of parentheses is used: for "at a.B.c(B.java:42)", fileAndLine is
      // "B.java:42", the colon is at 6 and lineInFile is 42.
      int leftParen = line.lastIndexOf("(");
      int rightParen = line.lastIndexOf(")");
      if (leftParen == -1 || rightParen == -1) {
        continue;
      }
      // Skips lines such as "x) y(" where the last ")" comes before the last "(".
      if (leftParen > rightParen) {
        continue;
      }
      String fileAndLine = line.substring(leftParen + 1, rightParen);
      int colon = fileAndLine.lastIndexOf(":");
      if (colon == -1) {
        continue;
      }

      // The text after the last colon must be an integer; "(Foo.java:abc)" gets no link.
      int lineInFile;
      try {
        lineInFile = Integer.parseInt(fileAndLine.substring(colon + 1));
      } catch (NumberFormatException e) {
        continue;
      }
      String fullPath = stacktraceInContextOfRevision.getFullPath(lineNumber);
      String vcsCommitId = stacktraceInContextOfRevision.getVcsCommitId(lineNumber);

      // Yields null when neither the server mapping nor the local exception filter can resolve the
      // frame, and the line is then left unlinked.
      HyperlinkInfo hyperlinkInfo = createHyperlinkInfo(fullPath, vcsCommitId, lineInFile, line, lineRange.getEndOffset());
      if(hyperlinkInfo == null) {
        continue;
      }

      // links not resolved in the revision are shown grayed
      hyperlinkSupport.createHyperlink(
          lineRange.getStartOffset() + leftParen + 1,
          lineRange.getStartOffset() + rightParen,
          fullPath == null || vcsCommitId == null ? grayedHyperlinkAttributes : null,
          hyperlinkInfo);
    }
  }

  @Nullable
  private HyperlinkInfo createHyperlinkInfo(@Nullable String fullPath, @Nullable String vcsCommitId, int lineInFile, @NotNull String line, int lineEndOffset) {
    if(fullPath != null && vcsCommitId != null) {
      return new OpenFileInRevisionHyperlinkInfo(fullPath, myCurrentRevision.getId(), UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(vcsCommitId), lineInFile);
    }
    Filter.Result result = new ExceptionFilter(GlobalSearchScope.allScope(myProject)).applyFilter(line, lineEndOffset);
    if(result == null) {
      return null;
    }
    return result.getFirstHyperlinkInfo();
  }

  @Nullable
  private static TextAttributes getGrayedHyperlinkAttributes() {
    EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
    TextAttributes hyperlinkAttributes = globalScheme.getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);
    if(hyperlinkAttributes == null) {
      return null;
    }
    TextAttributes grayedHyperlinkAttrs = hyperlinkAttributes.clone();
    grayedHyperlinkAttrs.setForegroundColor(UIUtil.getInactiveTextColor());
    grayedHyperlinkAttrs.setEffectColor(UIUtil.getInactiveTextColor());
    return grayedHyperlinkAttrs;
  }

  /**
   * PENDING while detection runs, FAILED when there is no connector or the request failed,
   * CANCELLED when its progress was cancelled, COMPLETE after setRevisions.
   */
  private enum DetectionState {
    PENDING, FAILED, CANCELLED, COMPLETE
  }

  /**
   * The state is set to COMPLETE before setCurrentRevision so that its combo box update shows the
   * revision; an empty list selects null and shows "No match found".
   */
  private void setRevisions(@NotNull List<RevisionDescriptor> revisions, @NotNull Map<String, FullUserInfo> userInfos) {
    Util.assertDispatchThread();
    myDetectionState = DetectionState.COMPLETE;
    myRevisionDescriptors = revisions;
    myUserInfos = userInfos;
    setCurrentRevision(ContainerUtil.getFirstItem(myRevisionDescriptors));
  }

  /**
   * Also called by RetryAction. PENDING is set synchronously, while later state changes are
   * applied through invokeLaterIfNeeded or applyResults, since setRevisions asserts the dispatch
   * thread.
   */
  private void invokeDetectRequest() {
    myDetectionState = DetectionState.PENDING;
    AuthManager.getUpsourceConnector(myProject, (UpsourceConnector connector) -> {
      if (connector == null) {
        Util.invokeLaterIfNeeded(() -> {
          myDetectionState = DetectionState.FAILED;
        });
        return;
      }

      Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, "Detecting Revision for Stacktrace", new SimpleTask() {

        // Task fields carry results from the background run to applyResults; the empty defaults
        // are what reaches setRevisions if run returns early without marking a failure.
        private boolean myFailed = false;
        private List myRevisions = Collections.emptyList();
        private Map myUserInfos = Collections.emptyMap();

        @Override
        public void run() {
          NotifyingThrowableConsumer errorConsumer = new NotifyingThrowableConsumer(myProject, LOG);
          try {
            myRevisions = connector.getMatchingRevisionsForStacktrace(myProjectId, myStacktrace, errorConsumer);
          } catch (ProcessCanceledException e) {
            Util.invokeLaterIfNeeded(() -> {
              myDetectionState = DetectionState.CANCELLED;
            });
            return;
          } catch (Throwable e) {
            LOG.error(e);
            myFailed = true;
            return;
          }
          // Server errors are sent to the consumer instead of being thrown, so a consumed error
          // marks the task failed even though no exception was caught.
          if (errorConsumer.isConsumed()) {
            myFailed = true;
            return;
          }
          // Collects each distinct author id so user infos come back in one request;
          // SelectRevisionAction needs them to show author names.
          Set userIds = new HashSet();
          for(RevisionDescriptor revision : (List<RevisionDescriptor>)myRevisions) {
            userIds.add(revision.getAuthorId());
          }
          myUserInfos = connector.getUserInfos(userIds, new NotifyingThrowableConsumer(myProject, LOG));
        }

        @Override
        public void applyResults() {
          // A failure leaves the old revision list in place and only switches the combo box to
          // "Failed" with a retry entry.
          if (myFailed) {
            myDetectionState = DetectionState.FAILED;
          } else {
            setRevisions(myRevisions, myUserInfos);
          }
        }
      });
    }, ProgressMode.BACKGROUND, true);
  }

  @NotNull
  private static List<TextRange> getLineRanges(@NotNull String text) {
    List<TextRange> result = Lists.newArrayList();
    int currentLineStart = 0;
    for(int offset = 0; offset < text.length(); ++offset) {
      char c = text.charAt(offset);
      if(c == '\n' || c == '\r') {
        result.add(new TextRange(currentLineStart, offset));
        if(c == '\r' && offset < text.length() - 1 && text.charAt(offset + 1) == '\n') {
          ++offset;
        }
        currentLineStart = offset + 1;
      }
    }
    return result;
  }

  @NotNull
  private OpenFilesInRevisionsManager.NavigationMode getDefaultSelectionMode() {
    String propertyValue = PropertiesComponent.getInstance().getValue(PREFERRED_NAVIGATION_MODE_PROPERTY);
    for(OpenFilesInRevisionsManager.NavigationMode navigationMode : OpenFilesInRevisionsManager.NavigationMode.values()) {
      if(navigationMode.name().equals(propertyValue)) {
        return navigationMode;
      }
    }
    return OpenFilesInRevisionsManager.NavigationMode.CURRENT;
  }

  @Nullable
  @Override
  public Object getData(@NonNls String dataId) {
    if (ANALYZE_STACKTRACE_PANEL.is(dataId)) {
      return this;
    }
    return null;
  }

  @Nullable
  private HyperlinkInfo getCurrentHyperlinkInfo() {
    Editor editor = myConsoleView.getEditor();
    LogicalPosition position = editor.offsetToLogicalPosition(((EditorEx)editor).getExpectedCaretOffset());
    EditorHyperlinkSupport hyperlinkSupport = myConsoleView.getHyperlinks();
    return hyperlinkSupport.getHyperlinkInfoByLineAndCol(position.line, position.column);
  }

  /**
   * True for any link under the caret, including ones created by ExceptionFilter, while navigate
   * acts only on links that open a file in a revision.
   */
  public boolean canNavigate() {
    return getCurrentHyperlinkInfo() != null;
  }

  /**
   * Lets a caller choose the mode explicitly; other link kinds under the caret are ignored.
   */
  public void navigate(@NotNull OpenFilesInRevisionsManager.NavigationMode navigationMode) {
    HyperlinkInfo hyperlinkInfo = getCurrentHyperlinkInfo();
    if(hyperlinkInfo instanceof OpenFileInRevisionHyperlinkInfo) {
      ((OpenFileInRevisionHyperlinkInfo)hyperlinkInfo).navigate(navigationMode);
    }
  }

  /**
   * Toolbar action that opens the selected revision in the browser; disabled while no revision is
   * selected.
   */
  private class MyOpenRevisionInBrowserAction extends OpenInBrowserActionBase {

    public MyOpenRevisionInBrowserAction() {
      super(UpsourceBundle.message("revision.open.in.browser.action.description"));
    }

    @Override
    protected boolean isEnabled(@NotNull AnActionEvent e) {
      return myCurrentRevision != null;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      OpenRevisionInBrowserAction.Companion.open(myProject, myProjectId, VcsRevisionId.Companion.create(myCurrentRevision), new NotifyingThrowableConsumer(myProject, LOG));
    }

  }

  /**
   * Combo box whose text and popup both follow myDetectionState: a status while pending, cancelled
   * or failed, otherwise the detected revisions.
   */
  private class SelectRevisionComboBoxAction extends ComboBoxAction implements DumbAware {

    /**
     * Captured when the custom component is created, so update() can refresh the text outside an
     * action event; before that, update() does nothing.
     */
    private Presentation myPresentation;

    public SelectRevisionComboBoxAction() {
      setPopupTitle("Version");
    }

    @Override
    public void update(AnActionEvent e) {
      updateText(e.getPresentation());
    }

    private void updateText(Presentation presentation) {
      String text;
      switch(myDetectionState) {
        case PENDING:
          text = "Detecting...";
          break;
        case COMPLETE:
          if (myRevisionDescriptors.isEmpty()) {
            text = "No match found";
          } else {
            // In COMPLETE with a non-empty list, setRevisions has already made the first item
            // current, so myCurrentRevision is non-null here.
            text = UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(myCurrentRevision.getId());
          }
          break;
        case CANCELLED:
          text = "Cancelled";
          break;
        case FAILED:
          text = "Failed";
          break;
        default:
          throw new IllegalStateException("Unexpected state");
      }
      presentation.setText(text);
    }

    @Override
    public JComponent createCustomComponent(Presentation presentation) {
      myPresentation = presentation;
      JPanel panel = new JPanel(new FlowLayout());
      panel.add(new JLabel("Version"));
      panel.add(createComboBoxButton(presentation));
      return panel;
    }

    @NotNull
    @Override
    protected DefaultActionGroup createPopupActionGroup(JComponent button) {
      DefaultActionGroup group = new DefaultActionGroup();
      switch (myDetectionState) {
        case PENDING:
          group.add(EmptyAction.createEmptyAction("Detecting...", null, true));
          break;
        case COMPLETE:
          if (myRevisionDescriptors.isEmpty()) {
            group.add(EmptyAction.createEmptyAction("No match found", null, true));
          } else {
            for(RevisionDescriptor revisionDescriptor : myRevisionDescriptors) {
              // SelectRevisionAction dereferences the author's user info, so a missing entry would
              // fail while building the label.
              assert myUserInfos.get(revisionDescriptor.getAuthorId()) != null :
                "Can't find user info for " + revisionDescriptor.getAuthorId() + " (myUserInfos=" + myUserInfos + ")";
              group.add(new SelectRevisionAction(revisionDescriptor));
            }
          }
          break;
        case CANCELLED:
        case FAILED:
          // Both cancelled and failed detection offer only a retry, which restarts detection from
          // PENDING.
          group.add(new RetryAction());
          break;
        default:
          throw new IllegalStateException("Unexpected state");
      }
      return group;
    }

    public void update() {
      if(myPresentation != null) {
        updateText(myPresentation);
      }
    }

    private class RetryAction extends DumbAwareAction {

      public RetryAction() {
        super("Retry");
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        invokeDetectRequest();
      }

    }

    /**
     * Popup item labelled with the short revision id, a pretty date and the author name; choosing
     * it rebuilds the links for that revision.
     */
    private class SelectRevisionAction extends DumbAwareAction {

      private final RevisionDescriptor myRevisionDescriptor;

      public SelectRevisionAction(@NotNull RevisionDescriptor revisionDescriptor) {
        super(
          UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(revisionDescriptor.getId()) +
          " (" +
          DateFormatUtil.formatPrettyDate(revisionDescriptor.getDate()) +
          " by " +
          myUserInfos.get(revisionDescriptor.getAuthorId()).getName() +
          ")"
        );
        myRevisionDescriptor = revisionDescriptor;
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        setCurrentRevision(myRevisionDescriptor);
      }

    }
  }

  /**
   * Starts from the stored preferred mode and saves every choice, so the selection carries over to
   * the next panel.
   */
  private class NavigationModeComboBoxAction extends EnumBasedComboBoxAction<OpenFilesInRevisionsManager.NavigationMode> implements DumbAware {

    protected NavigationModeComboBoxAction() {
      super(OpenFilesInRevisionsManager.NavigationMode.values(), getDefaultSelectionMode());
    }

    @Override
    public JComponent createCustomComponent(Presentation presentation) {
      JPanel panel = new JPanel(new FlowLayout());
      panel.add(new JLabel("Navigate in:"));
      panel.add(super.createCustomComponent(presentation));
      return panel;
    }

    @Override
    protected void itemChosen(boolean selectionChanged) {
      // Stored as the enum name so getDefaultSelectionMode can match it back; it is saved even
      // when the selection did not change.
      PropertiesComponent.getInstance().setValue(PREFERRED_NAVIGATION_MODE_PROPERTY,
                                                 getSelectedItem().name());
    }

  }

  /**
   * Link to a file line in a revision. myRevisionId is the selected Upsource revision,
   * myPresentableRevision the shortened commit id of that frame.
   */
  public class OpenFileInRevisionHyperlinkInfo implements HyperlinkInfo {

    private final String myFullPath;
    private final String myRevisionId;
    private final int myLineInFile;
    private final String myPresentableRevision;

    public OpenFileInRevisionHyperlinkInfo(@NotNull String fullPath, @NotNull String revisionId, @NotNull String presentableRevision, int lineInFile) {
      myFullPath = fullPath;
      myRevisionId = revisionId;
      myPresentableRevision = presentableRevision;
      myLineInFile = lineInFile;
    }

    @Override
    public void navigate(Project project) {
      navigate(myNavigationModeComboBoxAction.getSelectedItem());
    }

    public void navigate(@NotNull OpenFilesInRevisionsManager.NavigationMode navigationMode) {
      myOpenFilesInRevisionsManager.openFile(myFullPath, myRevisionId, myPresentableRevision, myLineInFile, navigationMode);
    }

  }

}
