/*
 * Defines an extension point through which plug-ins create VcsSupport objects for a project root.
 * The static factory asks the platform which VCS owns the root and returns the first non-null
 * support that a registered provider builds. In unit-test mode it always returns the mock support
 * instead.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.versionBrowser.CommittedChangeList;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VcsSupportProvider {
  public static final ExtensionPointName<VcsSupportProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.upsource.vcsSupportProvider");

  @Nullable
  public abstract VcsSupport<?> createVcsSupport(@NotNull Project project,
                                                 @NotNull VirtualFile vcsRoot,
                                                 @NotNull AbstractVcs vcsInstance);

  @Nullable
  public VirtualFile getVcsRoot(@NotNull CommittedChangeList changeList) {
    // The default of null means this provider cannot map a change list to a root.
    return null;
  }

  @Nullable
  public static VcsSupport<?> createSupportForVcs(@NotNull Project project, @NotNull VirtualFile vcsRoot) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // In unit-test mode the real VCS lookup and all providers are skipped.
      return MockVcsSupport.createInstance(project, vcsRoot); //always return support for mock VCS in unit testing
    }

    // A root that no configured VCS owns yields null before any provider is consulted.
    AbstractVcs vcs = ProjectLevelVcsManager.getInstance(project).getVcsFor(vcsRoot);
    if (vcs == null) {
      return null;
    }
    // Providers are tried in the order the extension point returns them, and the first non-null
    // result wins, so a later provider never sees roots that an earlier one has claimed.
    for (VcsSupportProvider vcsSupportProvider : EP_NAME.getExtensions()) {
      VcsSupport<?> vcsSupport = vcsSupportProvider.createVcsSupport(project, vcsRoot, vcs);
      if (vcsSupport != null) {
        return vcsSupport;
      }
    }
    return null;
  }
}
