/*
 * Concrete singleton connector used at runtime. Amend detection scans the commit dialog's
 * additional components and reports an amend only for Git or Hg option panels whose support
 * provider is registered. The Perforce connection comes from the change list's public getter
 * instead of the parent's reflection. Diff-file detection delegates to DiffPsiFileSupport.
 */
package com.jetbrains.upsource.idea;

import com.intellij.diff.contents.DiffPsiFileSupport;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.upsource.idea.vcs.support.VcsSupportProvider;

import git4idea.checkin.GitCheckinEnvironment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.perforce.perforce.PerforceChangeList;
import org.jetbrains.idea.perforce.perforce.connections.P4Connection;
import org.zmlx.hg4idea.provider.commit.HgCheckinEnvironment;

/**
 * Implement IdeaApiConnector, including amend detection for Git and Hg commits.
 */
public class IdeaApiConnectorImpl extends IdeaApiConnectorBase {

  /**
   * Created eagerly. The private constructor below keeps this the only instance.
   */
  @NotNull private static final IdeaApiConnector INSTANCE = new IdeaApiConnectorImpl();

  @NotNull
  public static IdeaApiConnector getInstance() {
    return INSTANCE;
  }

  private IdeaApiConnectorImpl() {
  }

  @Override
  public boolean isAmend(@NotNull CommitChangeListDialog panel) {
    // Returns true at the first component that reports an amend; an empty component list gives
    // false.
    for (RefreshableOnComponent component : panel.getAdditionalComponents()) {
      if (isGitAmend(component)) return true;
      if (isHgAmend(component)) return true;
    }
    return false;
  }

  /**
   * Matches by simple class name only, so a provider class with that name in any package counts.
   * All extensions are scanned on each call.
   */
  private static boolean hasVcsSupportProvider(@NotNull String simpleClassName) {
    for (VcsSupportProvider vcsSupportProvider : VcsSupportProvider.EP_NAME.getExtensions()) {
      if (simpleClassName.equals(vcsSupportProvider.getClass().getSimpleName())) return true;
    }
    return false;
  }

  private boolean isGitAmend(@NotNull RefreshableOnComponent component) {
    // Because the provider check runs for every component, isAmend costs components times
    // registered providers per call.
    if (hasVcsSupportProvider("GitSupportProvider")) {
      return (component instanceof GitCheckinEnvironment.GitCheckinOptions) && ((GitCheckinEnvironment.GitCheckinOptions)component).isAmend();
    }
    return false;
  }

  private boolean isHgAmend(@NotNull RefreshableOnComponent component) {
    if (hasVcsSupportProvider("HgSupportProvider")) {
      return (component instanceof HgCheckinEnvironment.HgCommitAdditionalComponent) && ((HgCheckinEnvironment.HgCommitAdditionalComponent)component).isAmend();
    }
    return false;
  }

  @Nullable
  @Override
  public P4Connection getP4Connection(@NotNull PerforceChangeList changeList) {
    // Overrides the parent's reflective read with the direct getter.
    return changeList.getConnection();
  }

  @Override
  public boolean isDiffPsiFile(@NotNull VirtualFile file) {
    return DiffPsiFileSupport.isDiffFile(file);
  }
}
