/*
 * Builds a comment editing panel with a header label on top, a text area in the middle, and
 * OK/Cancel buttons above a warnings area at the bottom. Text, caret, focus and listener calls are
 * passed straight to the EditCommentTextAreaComponent. The OK/Cancel wiring reports a boolean to
 * editingFinished. checkGithubAndGitlab clears old warnings and looks up a connector
 * asynchronously. It then reads project settings and finds a warning in a background task, adding
 * it to the panel in applyResults before telling the callback whether the check ran to the end.
 */
package com.jetbrains.upsource.idea.discussions.details;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.CreateOrShowDiscussionAction;
import com.jetbrains.upsource.idea.discussions.NewDiscussionPanel;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public class EditCommentPanel extends JPanel {
  private final JBLabel myHeaderLabel = new JBLabel();
  private final EditCommentTextAreaComponent myTextArea;
  /**
   * Holds the warning rows added by checkGithubAndGitlab; each call to that method empties it
   * first, so repeated checks never stack warnings.
   */
  private final JPanel myWarningsPanel;

  public EditCommentPanel(@NotNull Project project) {
    super(new BorderLayout());

    myTextArea = new EditCommentTextAreaComponent(project);

    setOpaque(false);
    add(myHeaderLabel, BorderLayout.NORTH);

    final JPanel textAreaPanel = new JPanel(new BorderLayout());
    textAreaPanel.setOpaque(false);
    textAreaPanel.add(myTextArea, BorderLayout.CENTER);
    textAreaPanel.setBorder(JBUI.Borders.emptyTop(3));
    add(textAreaPanel, BorderLayout.CENTER);

    final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
    buttonsPanel.setOpaque(false);
    final JButton okButton = new JButton("OK");
    okButton.setContentAreaFilled(false);
    buttonsPanel.add(okButton);
    final JButton cancelButton = new JButton("Cancel");
    cancelButton.setContentAreaFilled(false);
    final NonOpaquePanel cancelWrapper = new NonOpaquePanel(cancelButton);
    cancelWrapper.setBorder(JBUI.Borders.emptyLeft(7));
    buttonsPanel.add(cancelWrapper);
    // The boolean the helper reports is forwarded unchanged to editingFinished; the lambda's
    // return value carries nothing.
    NewDiscussionPanel.Companion.setupOkAndCancel(this, okButton, cancelButton, value -> {
      editingFinished(value);
      return null;
    });

    // Alignment 0 and zero gaps with both fill flags set stack the buttons row over the warnings
    // panel, stretching each child to fill the space.
    final JPanel southPanel = new NonOpaquePanel(new VerticalFlowLayout(0, 0, 0, true, true));
    southPanel.add(buttonsPanel);
    myWarningsPanel = new NonOpaquePanel(new VerticalFlowLayout(0, 0, 0, true, true));
    southPanel.add(myWarningsPanel);

    add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Empty here, so OK and Cancel do nothing beyond what setupOkAndCancel itself does until a
   * subclass overrides this hook.
   */
  protected void editingFinished(boolean isOk) {
  }

  public void requestFocusToTextArea() {
    myTextArea.requestFocusToTextArea();
  }

  public boolean isTextAreaFocused() {
    return myTextArea.isTextAreaFocusedOrWaitingFor();
  }

  public int getCaretPosition() {
    return myTextArea.getCaretPosition();
  }

  public void setCaretPosition(int pos) {
    myTextArea.setCaretPosition(pos);
  }

  /**
   * Setting text always resets the text area's preferred size too, so callers need not call
   * resetTextAreaPreferredSize themselves.
   */
  public void setText(@NotNull String text) {
    myTextArea.setText(text);
    resetTextAreaPreferredSize();
  }

  public void resetTextAreaPreferredSize() {
    myTextArea.resetPreferredSize();
  }

  public void setHeaderText(@NotNull String text) {
    myHeaderLabel.setText(text);
  }

  public void addListener(@NotNull EditCommentTextAreaComponent.Listener listener) {
    myTextArea.addListener(listener);
  }

  @NotNull
  public String getText() {
    return myTextArea.getText();
  }

  /**
   * The callback gets false when no connector arrives, the disposable is already disposed, or the
   * project's Upsource URL or project ID is missing; it gets true only once applyResults runs
   * while the disposable is still alive.
   */
  public void checkGithubAndGitlab(@NotNull Project project, @NotNull Consumer<Boolean> callback, @NotNull Runnable loginRunnable, @NotNull Disposable disposable) {
    myWarningsPanel.removeAll();
    AuthManager.getUpsourceConnector(project, connector -> {
      // The connector arrives through a callback, so disposal is checked here before anything
      // touches the panel.
      if (connector == null || Disposer.isDisposed(disposable)) {
        callback.consume(false);
        return;
      }
      final UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
      final String upsourceUrl = settings == null ? null : settings.getUpsourceUrl();
      final String projectId = settings == null ? null : settings.getProjectId();
      // An empty URL or project ID is treated the same as a missing one, as are null settings.
      if (upsourceUrl == null || upsourceUrl.isEmpty() || projectId == null || projectId.isEmpty()) {
        callback.consume(false);
        return;
      }
      Util.runInBackground(project, new SimpleTask() {
        private JComponent myWarningComponent;

        @Override
        public void run() {
          myWarningComponent =
            CreateOrShowDiscussionAction.Companion.getGithubOrGitlabWarning(project, connector, upsourceUrl, projectId, () -> {
              loginRunnable.run();
              return Unit.INSTANCE;
            });
        }

        @Override
        public void applyResults() {
          // Disposal is checked again because the disposable may have been disposed while run was
          // working.
          if (Disposer.isDisposed(disposable)) {
            callback.consume(false);
            return;
          }
          // A null result means there is no warning; the callback still receives true.
          if (myWarningComponent != null) {
            final NonOpaquePanel wrapper = new NonOpaquePanel(new BorderLayout());
            final JBLabel iconLabel = new JBLabel(UIUtil.getBalloonWarningIcon());
            iconLabel.setBorder(JBUI.Borders.emptyRight(7));
            wrapper.add(iconLabel, BorderLayout.WEST);
            wrapper.add(myWarningComponent, BorderLayout.CENTER);
            myWarningsPanel.add(wrapper);
            // The panel is already laid out, so the new row needs revalidate and repaint to show.
            myWarningsPanel.revalidate();
            myWarningsPanel.repaint();
          }
          callback.consume(true);
        }
      });
    }, ProgressMode.DEAF, true);
  }
}
