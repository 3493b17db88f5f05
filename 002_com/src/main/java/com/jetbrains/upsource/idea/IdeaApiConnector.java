/*
 * Abstract adapter through which the plugin reaches IDE and VCS APIs that differ between IDE
 * builds. Subclasses must supply the VCS log manager and log UI, amend detection and Mercurial
 * pull. This class gives defaults for the rest: SSL setup, no review-id field, no diff-file
 * detection, and a reflective read of a Perforce change list's connection. The reflective field
 * handle is cached in a static shared by all instances and guarded by a lock.
 */
package com.jetbrains.upsource.idea;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorTextField;
import com.intellij.util.Consumer;
import com.intellij.util.net.ssl.CertificateManager;
import com.intellij.vcs.log.impl.VcsLogManager;
import com.intellij.vcs.log.ui.VcsLogUiImpl;

import java.lang.reflect.Field;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.protocol.Protocol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.perforce.perforce.PerforceChangeList;
import org.jetbrains.idea.perforce.perforce.connections.P4Connection;
import org.jsslutils.extra.apachehttpclient.SslContextedSecureProtocolSocketFactory;

/**
 * Generic interface for invoking IntelliJ IDEA API across different IDEA versions.
 */
public abstract class IdeaApiConnector {

  private static final Logger LOG = Logger.getInstance(IdeaApiConnector.class);

  /**
   * Guards lazy lookup of the cached reflective field so that concurrent callers publish a fully
   * prepared handle.
   */
  private static final Object REFLECTION_CACHE_LOCK = new Object();

  @Nullable
  public abstract VcsLogManager getVcsLogManager(@NotNull Project project);

  @Nullable
  public abstract VcsLogUiImpl getVcsLogUi(@NotNull Project project);

  public void setupSslValidation() {
    SSLContext sslContext = CertificateManager.getInstance().getSslContext();
    // Builds the socket factory from the IDE certificate manager's context, so https connections
    // trust the certificates the IDE trusts.
    SslContextedSecureProtocolSocketFactory socketFactory = new SslContextedSecureProtocolSocketFactory(sslContext, true);
    Protocol.registerProtocol("https", new Protocol("https", socketFactory, 443));
    // Also replaces the JVM-wide default context, which affects every SSLContext.getDefault caller
    // in the process, not only commons-httpclient.
    SSLContext.setDefault(sslContext);
  }

  @SuppressWarnings({"UnusedParameters", "RedundantSuppression"})
  @Nullable
  public EditorTextField createReviewIdFieldWithCompletion(@NotNull Project project,
                                                           @Nullable Consumer<Editor> editorCustomizer) {
    // Default has no completion field, so callers must handle null.
    return null;
  }

  public abstract boolean isAmend(@NotNull CommitChangeListDialog panel);

  public abstract void executeHgPull(@NotNull Project project, @NotNull VirtualFile vcsRoot, @NotNull String defaultPath);

  /**
   * Stays null until a lookup succeeds; a failed lookup leaves it null, so each later call retries
   * the lookup and logs again.
   */
  private static Field ourPerforceChangelistMyConnectionField;

  @Nullable
  public P4Connection getP4Connection(@NotNull PerforceChangeList changeList) {
    Field connectionField;
    synchronized (REFLECTION_CACHE_LOCK) {
      if (ourPerforceChangelistMyConnectionField == null) {
        try {
          ourPerforceChangelistMyConnectionField = PerforceChangeList.class.getDeclaredField("myConnection");
        } catch (NoSuchFieldException e) {
          LOG.error(e);
          return null;
        }
        // Made accessible inside the lock, before publishing, so no thread ever reads through a
        // handle that is not yet accessible.
        ourPerforceChangelistMyConnectionField.setAccessible(true);
      }
      // Copied to a local so that the read outside the lock uses a stable reference.
      connectionField = ourPerforceChangelistMyConnectionField;
    }

    if (connectionField == null) {
      return null;
    }

    try {
      // Reads the change list's connection; an access failure is logged and yields null.
      return (P4Connection)connectionField.get(changeList);
    }
    catch (IllegalAccessException e) {
      LOG.error(e);
      return null;
    }
  }

  public boolean isDiffPsiFile(@NotNull VirtualFile file) {
    return false;
  }
}
