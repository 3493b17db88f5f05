/*
 * Tests VcsCacheManager against real Git repositories that are made with the git command line in a
 * temporary folder and then opened in a HostFixture host. Static helpers run processes, write
 * files, build repositories from commit triples, map a java.io.File to a VirtualFile and flatten a
 * Change into revision-to-content pairs; the other test classes in this package import them. Each
 * test builds its repositories first and only then calls host.start(). It then queries the caches
 * that VcsCacheManager.getForAllRoots returns, keyed by root folder.
 */
package com.jetbrains.upsource.idea.vcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.upsource.idea.HostFixture;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsSupport;
import git4idea.checkin.GitCheckinEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36 for Git: the plug-in reads the local history of the project's Git roots through its extension point. */
class VcsCacheManagerTest {
  @TempDir
  Path root;
  private HostFixture host;

  @AfterEach
  void stop() throws Exception { host.stop(); }

  static String run(File dir, String... command) throws Exception {
    // Standard error is merged into the output. All output is read before waitFor, and a non-zero
    // exit fails the test with that output as the message, so callers get the text only on
    // success.
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), out);
    return out;
  }

  static void write(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    // Missing parent folders are created, so nested paths such as "b/c.txt" work; an existing file
    // is overwritten.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /** A repository with the commits given as file, text and message; returns the commits' hashes, newest first. */
  static List<String> gitRepository(File dir, String... commits) throws Exception {
    dir.mkdirs();
    // The branch is named main because a later test expects "main" from getContainingBranches.
    // Name and email are set in the repository so commits need no global identity, and "Tester" is
    // later asserted as the author.
    run(dir, "git", "init", "-q", "-b", "main");
    run(dir, "git", "config", "user.name", "Tester");
    run(dir, "git", "config", "user.email", "tester@example.com");
    // commits is read in triples of path, text and message, so its length must be a multiple of
    // three, or indexing past the end throws.
    for (int i = 0; i < commits.length; i += 3) {
      write(dir, commits[i], commits[i + 1]);
      // add -A stages every change in the tree, not only the file just written.
      run(dir, "git", "add", "-A");
      run(dir, "git", "commit", "-q", "-m", commits[i + 2]);
    }
    // rev-list HEAD prints full hashes newest first, one per line, so with commits first, second,
    // third the list is third, second, first.
    return Arrays.asList(run(dir, "git", "rev-list", "HEAD").trim().split("\n"));
  }

  /**
   * Gives null for a path LocalFileSystem does not find.
   */
  static VirtualFile file(File file) { return LocalFileSystem.getInstance().findFileByPath(file.getPath()); }

  static Map<String, String> contents(Change change) throws Exception {
    Map<String, String> result = new HashMap<>();
    for (ContentRevision revision : new ContentRevision[]{change.getBeforeRevision(), change.getAfterRevision()}) {
      if (revision != null) result.put(revision.getRevisionNumber().asString() + " " + revision.getFile().getIOFile().getName(), revision.getContent());
    }
    return result;
  }

  @Test
  void readsTheHistoryOfTheProjectGitRoot() throws Exception {
    host = new HostFixture(root);
    File dir = host.projectDir;
    // The second commit edits a.txt and has a body after a blank line. The third adds a file in
    // the subfolder b, which must not become a root of its own.
    List<String> hashes = gitRepository(dir, "a.txt", "one\n", "first", "a.txt", "one\ntwo\n", "second\n\nwith a body", "b/c.txt", "c\n", "third");
    Map<VirtualFile, VcsCache> caches = VcsCacheManager.getForAllRoots(host.start());
    VcsCache cache = caches.get(file(dir));
    assertEquals(Set.of(file(dir)), caches.keySet());
    assertEquals("Git", cache.getVcsSupport().getDisplayName());

    // The latest revision id holds only the first 12 characters of the head hash, while history
    // entries hold full hashes.
    assertEquals(hashes.get(0).substring(0, 12), cache.getLatestVcsRevisionId(null).getCommitId());
    // A limit of 50 exceeds the three commits, so the whole history comes back in the same
    // newest-first order as rev-list.
    List<VcsRevisionFullInfo> history = cache.getVcsRevisionsFromHead(null, 50);
    assertEquals(hashes, history.stream().map(VcsRevisionFullInfo::getCommitId).collect(Collectors.toList()));
    VcsRevisionFullInfo second = history.get(1);
    // The subject is the first line of the message, and the full message keeps the blank line and
    // the body.
    assertEquals("second", second.getSubject());
    assertEquals("second\n\nwith a body", second.getFullMessage());
    assertEquals("Tester", second.getAuthorName());
    // The second commit's single change pairs a.txt as of the first commit, hashes.get(2), with
    // a.txt as of the second, hashes.get(1).
    assertEquals(Map.of(hashes.get(2) + " a.txt", "one\n", hashes.get(1) + " a.txt", "one\ntwo\n"), contents(second.getChanges().iterator().next()));

    // Looks a revision id up across all caches and returns its full info together with the
    // VcsSupport of the root that holds it.
    Pair<VcsRevisionFullInfo, VcsSupport<?>> found = VcsCacheManager.findRevisionLocally(second.getVcsRevisionId(), caches);
    assertEquals(hashes.get(1), found.first.getCommitId());
    assertSame(cache.getVcsSupport(), found.second);
    // The oldest commit is reported as contained in main, the branch named by git init.
    assertEquals(List.of("main"), cache.getVcsSupport().getContainingBranches(hashes.get(2)));
  }

  @Test
  void findsEachRevisionInTheRootThatHoldsIt() throws Exception {
    host = new HostFixture(root);
    File dir = host.projectDir;
    // Two repositories below the project folder, one of them two levels deep, plus a plain folder
    // without one; only the two repositories become cache keys.
    File a = new File(dir, "a");
    File b = new File(dir, "b/nested");
    List<String> inA = gitRepository(a, "x.txt", "x\n", "in a", "x.txt", "y\n", "again in a");
    List<String> inB = gitRepository(b, "z.txt", "z\n", "in b");
    new File(dir, "plain").mkdirs();
    Map<VirtualFile, VcsCache> caches = VcsCacheManager.getForAllRoots(host.start());
    assertEquals(Set.of(file(a), file(b)), caches.keySet());

    // The ids come from each cache's full info, so they carry the commit time the cache recorded,
    // which the lookups compare.
    VcsRevisionId idA = caches.get(file(a)).getVcsRevisionFullInfo(inA.get(1)).getVcsRevisionId();
    VcsRevisionId idB = caches.get(file(b)).getVcsRevisionFullInfo(inB.get(0)).getVcsRevisionId();
    // An id that no root holds; findRevisionsLocally leaves it out of the result instead of
    // mapping it to null.
    VcsRevisionId unknown = VcsRevisionId.Companion.create("0123456789ab", idA.getCommitTime());
    Map<VcsRevisionId, Pair<VcsRevisionFullInfo, VcsSupport<?>>> found = VcsCacheManager.findRevisionsLocally(List.of(idA, idB, unknown), caches);
    assertEquals(Set.of(idA, idB), found.keySet());
    assertEquals(file(a), found.get(idA).first.getRoot());
    assertSame(caches.get(file(b)).getVcsSupport(), found.get(idB).second);
    // the same commit id with a commit time more than 30 seconds off is another revision
    assertNull(VcsCacheManager.findRevisionLocally(VcsRevisionId.Companion.create(inA.get(1), idA.getCommitTime() + 60_000), caches));
  }

  @Test
  void anAmendedCommitReplacesTheHeadOfTheHistory() throws Exception {
    host = new HostFixture(root);
    File dir = host.projectDir;
    // head is read before the amend so that its id can be compared and looked up afterwards.
    gitRepository(dir, "a.txt", "one\n", "first", "a.txt", "two\n", "second");
    Project project = host.start();
    VcsCache cache = VcsCacheManager.getForAllRoots(project).get(file(dir));
    VcsRevisionFullInfo head = cache.getVcsRevisionsFromHead(null, 50).get(0);

    write(dir, "a.txt", "amended\n");
    // Only the change to a.txt is passed to the commit.
    List<Change> changes = ChangeListManager.getInstance(project).getAllChanges().stream()
      .filter(change -> change.getVirtualFile().getName().equals("a.txt")).collect(Collectors.toList());
    // With true the commit replaces HEAD instead of adding a third commit, as the history size of
    // 2 below shows.
    GitCheckinEnvironment.commit(project, changes, "second, amended", true);
    HostFixture.flush(); // the plug-in drops its history on the dispatch thread when the repository moved

    // rev-parse gives the full new hash; the latest id again holds only its first 12 characters.
    String amended = run(dir, "git", "rev-parse", "HEAD").trim();
    assertEquals(amended.substring(0, 12), cache.getLatestVcsRevisionId(null).getCommitId());
    List<VcsRevisionFullInfo> history = cache.getVcsRevisionsFromHead(null, 50);
    assertEquals(2, history.size());
    assertEquals(amended, history.get(0).getCommitId());
    // The same position now holds a different revision id, so the amend is seen as a new revision,
    // not an edit of the old one.
    assertNotEquals(head.getVcsRevisionId(), history.get(0).getVcsRevisionId());
    assertEquals("second, amended", history.get(0).getFullMessage());
    // the commit amended away is still read locally, for the review that held it
    assertEquals(head.getCommitId(), VcsCacheManager.findRevisionLocally(head.getVcsRevisionId(), Map.of(file(dir), cache)).first.getCommitId());
  }
}
