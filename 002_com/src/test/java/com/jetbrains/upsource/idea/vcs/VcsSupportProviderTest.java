/*
 * Tests that revision providers other than Git's, reached through VcsSupportProvider.EP_NAME, read
 * history. A Mercurial repository and a Subversion working copy are built with the real
 * command-line tools and their histories read back through VcsCacheManager. A Perforce support
 * created with no server connection gives an empty history and throws on lookup. The Mercurial and
 * Subversion test is skipped through assumeTrue when either tool is absent. The helpers for
 * processes, files and change contents come from VcsCacheManagerTest.
 */
package com.jetbrains.upsource.idea.vcs;

import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.contents;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.file;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.run;
import static com.jetbrains.upsource.idea.vcs.VcsCacheManagerTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;
import com.jetbrains.upsource.idea.vcs.support.VcsSupportProvider;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.idea.perforce.application.PerforceVcs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36 for Mercurial, Subversion and Perforce: their providers, reached through the extension point, read the root's history. */
class VcsSupportProviderTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  private static boolean installed(String program) {
    try {
      // A tool counts as installed when "<program> --version" starts and exits with 0; a program
      // that cannot be started makes start throw, which gives false.
      return new ProcessBuilder(program, "--version").start().waitFor() == 0;
    }
    catch (Exception e) {
      return false;
    }
  }

  @Test
  void mercurialAndSubversionRootsReadTheirHistory() throws Exception {
    // host is created before assumeTrue so that the @AfterEach stop still has a host when the test
    // is skipped.
    host = new HostFixture(root);
    assumeTrue(installed("hg") && installed("svn"), "hg and svn are not installed");
    // dir is the temporary root, outside projectDir, so the Subversion repository itself lies
    // outside the project and only its checkout lies inside.
    File dir = root.toFile();
    File hg = new File(host.projectDir, "hg");
    hg.mkdirs();
    run(hg, "hg", "init");
    for (String text : List.of("one\n", "two\n")) {
      write(hg, "a.txt", text);
      // Two commits of a.txt with the messages "hg one" and "hg two". -A adds the new file, and -u
      // sets the author so no configured user name is needed.
      run(hg, "hg", "commit", "-A", "-q", "-u", "Tester <tester@example.com>", "-m", "hg " + text.trim());
    }
    File svn = new File(host.projectDir, "svn");
    run(dir, "svnadmin", "create", "repository");
    run(dir, "svn", "checkout", "-q", new File(dir, "repository").toURI().toString().replace("file:/", "file:///"), svn.getPath());
    write(svn, "b.txt", "one\n");
    run(svn, "svn", "add", "-q", "b.txt");
    run(svn, "svn", "commit", "-q", "-m", "svn one");
    write(svn, "b.txt", "two\n");
    run(svn, "svn", "commit", "-q", "-m", "svn two");
    // The two commits are revisions 1 and 2. The update brings the whole working copy to revision
    // 2, since a commit leaves the folder itself at its older revision.
    run(svn, "svn", "update", "-q");

    Map<VirtualFile, VcsCache> caches = VcsCacheManager.getForAllRoots(host.start());
    VcsCache hgCache = caches.get(file(hg));
    VcsCache svnCache = caches.get(file(svn));
    assertEquals("Mercurial", hgCache.getVcsSupport().getDisplayName());
    // The expected order is hg log's own order, newest first with full node hashes; the template
    // prints one node per line.
    assertEquals(Arrays.asList(run(hg, "hg", "log", "--template", "{node}\\n").trim().split("\n")),
                 hgCache.getVcsRevisionsFromHead(null, 10).stream().map(VcsRevisionFullInfo::getCommitId).collect(Collectors.toList()));
    assertEquals("Subversion", svnCache.getVcsSupport().getDisplayName());
    // Subversion ids are revision numbers, compared as a set, so their order is not checked.
    assertEquals(Set.of("1", "2"), svnCache.getVcsRevisionsFromHead(null, 10).stream().map(VcsRevisionFullInfo::getCommitId).collect(Collectors.toSet()));

    VcsRevisionFullInfo second = svnCache.getVcsRevisionFullInfo("2");
    assertEquals("svn two", second.getFullMessage());
    // The change to b.txt pairs its content at revision 1 with its content at revision 2.
    assertEquals(Map.of("1 b.txt", "one\n", "2 b.txt", "two\n"), contents(second.getChanges().iterator().next()));
  }

  @Test
  void perforceRootWithoutConnectionHasNoHistory() throws Exception {
    host = new HostFixture(root);
    Project project = host.start();
    VcsSupport<?> support = Arrays.stream(VcsSupportProvider.EP_NAME.getExtensions())
      .map(provider -> provider.createVcsSupport(project, file(host.projectDir), new PerforceVcs(project))).filter(Objects::nonNull).findFirst().orElseThrow();
    assertEquals("Perforce", support.getDisplayName());
    // Without a connection, loading from head gives an empty list, while looking up a given change
    // number throws VcsException.
    assertEquals(List.of(), support.loadRevisionFullInfosFromHead(null, 10));
    assertThrows(VcsException.class, () -> support.loadRevisionFullInfosMap(List.of("12")));
  }
}
