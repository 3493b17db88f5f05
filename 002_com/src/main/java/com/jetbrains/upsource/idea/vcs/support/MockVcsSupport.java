/*
 * A DvcsSupport test double built around MockAbstractVcs and configured through static test-only
 * fields. createInstance builds one only when ourMockLogProviders holds a log provider for the
 * root. isDvcs reports ourDvcs, there is no repository manager, and fetch does nothing and reports
 * success. Because the fields are static, their values are shared by all instances and persist
 * until a test resets them.
 */
package com.jetbrains.upsource.idea.vcs.support;

import com.intellij.dvcs.repo.RepositoryManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.committed.MockAbstractVcs;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.VcsLogProvider;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class MockVcsSupport extends DvcsSupport<MockAbstractVcs> {

  /**
   * Read on every isDvcs call, so changing it also affects instances that already exist.
   */
  @TestOnly public static boolean ourDvcs = true;
  /**
   * Keyed by VCS root; if the map is null or lacks the root, createInstance returns null.
   */
  @TestOnly public static Map<VirtualFile,VcsLogProvider> ourMockLogProviders;

  @Nullable
  public static MockVcsSupport createInstance(@NotNull Project project, @NotNull VirtualFile vcsRoot) {
    if (ourMockLogProviders != null) {
      VcsLogProvider logProvider = ourMockLogProviders.get(vcsRoot);
      if (logProvider != null) {
        return new MockVcsSupport(project, vcsRoot, logProvider);
      }
    }
    return null;
  }

  private MockVcsSupport(Project project, VirtualFile vcsRoot, VcsLogProvider logProvider) {
    super(new MockAbstractVcs(project), vcsRoot, logProvider);
  }

  @Nullable
  @Override
  protected RepositoryManager<?> getRepositoryManager() {
    return null;
  }

  @Override
  public boolean isDvcs() {
    return ourDvcs;
  }

  @Override
  public boolean fetch(@NotNull Collection<String> pullRequests) {
    return true;
  }

}
