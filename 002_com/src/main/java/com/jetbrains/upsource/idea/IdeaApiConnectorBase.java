/*
 * Default connector for IDE builds that offer VcsProjectLog, TextFieldWithCompletion and
 * HgPullCommand, leaving only amend detection to subclasses. Both log lookups go through the
 * project's VcsProjectLog and return null when it is absent. Its SSL setup registers only the
 * commons-httpclient https protocol and leaves the JVM default context untouched. The review-id
 * field and the Hg pull are built directly on those platform classes.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorTextField;
import com.intellij.util.Consumer;
import com.intellij.util.net.ssl.CertificateManager;
import com.intellij.util.textCompletion.TextFieldWithCompletion;
import com.intellij.vcs.log.impl.VcsLogManager;
import com.intellij.vcs.log.impl.VcsProjectLog;
import com.intellij.vcs.log.ui.VcsLogUiImpl;
import com.jetbrains.upsource.idea.reviews.ReviewIdCompletionProvider;

import org.apache.commons.httpclient.protocol.Protocol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsslutils.extra.apachehttpclient.SslContextedSecureProtocolSocketFactory;
import org.zmlx.hg4idea.command.HgPullCommand;

/**
 * Provide base implementation for IdeaApiConnector.
 */
public abstract class IdeaApiConnectorBase extends IdeaApiConnector {

  @Override
  @Nullable
  public VcsLogManager getVcsLogManager(@NotNull Project project) {
    final VcsProjectLog vcsProjectLog = VcsProjectLog.getInstance(project);
    return vcsProjectLog == null ? null : vcsProjectLog.getLogManager();
  }

  @Override
  @Nullable
  public VcsLogUiImpl getVcsLogUi(@NotNull Project project) {
    final VcsProjectLog vcsProjectLog = VcsProjectLog.getInstance(project);
    return vcsProjectLog == null ? null : vcsProjectLog.getMainLogUi();
  }

  @Override
  public void setupSslValidation() {
    // Unlike the parent, SSLContext.setDefault is not called, so only commons-httpclient https
    // traffic on port 443 uses the IDE certificate context.
    Protocol protocol =
            new Protocol("https",
                         new SslContextedSecureProtocolSocketFactory(CertificateManager.getInstance().getSslContext(),
                                                                     true),
                         443);
    Protocol.registerProtocol("https", protocol);
  }

  @NotNull
  @Override
  public EditorTextField createReviewIdFieldWithCompletion(@NotNull Project project,
                                                           @Nullable final Consumer<Editor> editorCustomizer) {
    // Field starts empty, and its completion suggestions come from ReviewIdCompletionProvider for
    // this project.
    return new TextFieldWithCompletion(project, new ReviewIdCompletionProvider(project), "", true, true, false) {

      // Fixed serial version for this anonymous serializable component.
      private static final long serialVersionUID = 2306655889288563329L;

      @Override
      protected EditorEx createEditor() {
        final EditorEx editor = super.createEditor();
        // The customizer runs on each editor created, after the superclass has configured it; a
        // null customizer leaves the editor as built.
        if (editorCustomizer != null) editorCustomizer.consume(editor);
        return editor;
      }
    };
  }

  @Override
  public void executeHgPull(@NotNull Project project, @NotNull VirtualFile vcsRoot, @NotNull String defaultPath) {
    HgPullCommand cmd = new HgPullCommand(project, vcsRoot);
    cmd.setSource(defaultPath);
    // Runs the pull in the calling thread rather than scheduling it, so this method returns only
    // after the command has run.
    cmd.executeInCurrentThread();
  }
}
