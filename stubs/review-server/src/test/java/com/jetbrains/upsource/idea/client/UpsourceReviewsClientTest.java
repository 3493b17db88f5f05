// Test of the IDE plug-in against the review server stand-in (here, as the server is built after the plug-in).
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.Pair;
import com.jetbrains.upsource.idea.reviews.ReviewsFixture;
import com.jetbrains.upsource.util.CommentMessageStringHash;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import review.server.Users;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static com.jetbrains.upsource.idea.HostFixture.waitUntil;
import static com.jetbrains.upsource.idea.client.ReviewParticipantRole.AUTHOR;
import static com.jetbrains.upsource.idea.client.ReviewParticipantRole.REVIEWER;
import static com.jetbrains.upsource.idea.client.ReviewParticipantRole.WATCHER;
import static com.jetbrains.upsource.idea.reviews.ReviewsFixture.FAIL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the review jobs rest on, through the client library the plug-in loads from the server. */
class UpsourceReviewsClientTest {
  @TempDir
  Path root;
  private ReviewsFixture f;
  private final List<String> errors = new ArrayList<>();

  @AfterEach
  void stop() throws Exception { f.stop(); }

  private UpsourceReviewsClient reviews() { return f.reviews(); }

  private List<String> query(String query, int limit) {
    Pair<List<ReviewDescriptor>, Boolean> result = reviews().loadReviews("demo", query, limit, e -> errors.add(e.getMessage()));
    if (result == null) return null;
    List<String> ids = new ArrayList<>(result.getFirst().stream().map(ReviewDescriptor::getReviewId).toList());
    if (result.getSecond()) ids.add("more");
    return ids;
  }

  private String participants(String reviewId) {
    return f.details(reviewId).getParticipants().stream().map(p -> f.name(p.getUserId()) + " " + p.getRole().name() + " " + p.getState())
      .collect(Collectors.joining(", "));
  }

  private List<String> revisions(String reviewId) {
    return reviews().loadRevisionsInReviewInfo("demo", reviewId, FAIL).getRevisionDescriptors().stream().map(RevisionDescriptor::getId).toList();
  }

  /** The summary diff of the chosen revisions: file, type (A, D or M), sides and read status. */
  private String summary(String reviewId, String... revisionIds) {
    return reviews().loadReviewSummaryDiff("demo", reviewId, List.of(revisionIds), FAIL).stream()
      .map(i -> i.getNewFileId() != null ? i.getNewFileId() : i.getOldFileId())
      .sorted().collect(Collectors.joining(" ")) + " | " +
           reviews().loadReviewSummaryDiff("demo", reviewId, List.of(revisionIds), FAIL).stream()
             .map(i -> (i.getDiffType() == null ? "M" : i.getDiffType().name().substring(0, 1)) + (Boolean.TRUE.equals(i.getReadStatus()) ? "r" : ""))
             .sorted().collect(Collectors.joining(" "));
  }

  private RevisionMetaInfo meta(String hash) throws Exception {
    String[] f = this.f.git("show", "-s", "--format=%at%x00%an <%ae>%x00%B", hash).split("\u0000", 3);
    return new RevisionMetaInfo(CommentMessageStringHash.calc(f[2]), Long.parseLong(f[0]) * 1000, f[1]);
  }

  @Test
  void reviewIdsAndQueries() throws Exception {
    f = new ReviewsFixture(root);
    f.create("Add Main", f.commits.get(0));
    f.create("Add Util", f.commits.get(1));
    reviews().addParticipant("demo", "DEMO-CR-1", Users.id("alice"), REVIEWER, FAIL);
    reviews().closeOrOpenReview("demo", "DEMO-CR-2", false, FAIL);

    assertEquals(List.of("DEMO-CR-2", "DEMO-CR-1"), query("", 10));
    assertEquals(List.of("DEMO-CR-2", "more"), query("", 1));
    assertEquals(List.of("DEMO-CR-2"), query("cr-2", 10));
    assertEquals(List.of("DEMO-CR-1"), query("add main", 10));
    assertEquals(List.of("DEMO-CR-2"), query("state: closed", 10));
    assertEquals(List.of("DEMO-CR-1"), query("state: open and reviewer: me", 10));
    assertEquals(List.of("DEMO-CR-2", "DEMO-CR-1"), query("author: alice", 10));
    assertEquals(List.of(), query("watcher: me", 10));
    assertEquals(List.of(), query("state: open and mention: me", 10));
    reviews().renameReview("demo", "DEMO-CR-1", "Add Main, @alice please", FAIL);
    assertEquals(List.of("DEMO-CR-1"), query("state: open and mention: me", 10));

    assertNull(query("colour: red", 10));
    assertNull(reviews().loadReviewDetails("demo", "DEMO-CR-9", e -> errors.add(e.getMessage())));
    assertNull(reviews().loadReviewDetails("nope", "DEMO-CR-1", e -> errors.add(e.getMessage())));
    assertEquals(List.of("100: Unknown field 'colour' in the query", "2002: Review 'DEMO-CR-9' not found", "2001: Project 'nope' not found"), errors);
  }

  @Test
  void participantRolesAndStates() throws Exception {
    f = new ReviewsFixture(root);
    f.git("-c", "user.name=bob", "-c", "user.email=bob@example.com", "commit", "-q", "--allow-empty", "-m", "By bob");
    String byBob = f.git("rev-parse", "HEAD").trim();
    f.git("-c", "user.name=carol", "-c", "user.email=carol@example.com", "commit", "-q", "--allow-empty", "-m", "By carol");
    f.git("push", "-q", "origin", "main");
    String id = f.create("Bob's", byBob);
    assertEquals("alice AUTHOR READ, bob AUTHOR UNREAD", participants(id));

    UsersForReview users = f.connector.getClient().getCategorizedUsersForReview("demo", id, REVIEWER, "", FAIL);
    assertEquals(Users.id("alice") + " " + List.of(Users.id("bob")) + " " + List.of(Users.id("carol")), users.getMe() + " " + users.getCommitters() + " " + users.getOthers());
    users = f.connector.getClient().getCategorizedUsersForReview("demo", id, REVIEWER, "CAR", FAIL);
    assertEquals("null [] " + List.of(Users.id("carol")), users.getMe() + " " + users.getCommitters() + " " + users.getOthers());

    assertTrue(reviews().addParticipant("demo", id, Users.id("carol"), REVIEWER, FAIL));
    assertTrue(reviews().addParticipant("demo", id, Users.id("alice"), WATCHER, FAIL));
    assertFalse(reviews().addParticipant("demo", id, Users.id("carol"), REVIEWER, e -> errors.add(e.getMessage())));
    assertTrue(reviews().updateParticipant("demo", id, ReviewParticipantState.ACCEPTED, FAIL));
    assertEquals("alice AUTHOR ACCEPTED, bob AUTHOR UNREAD, carol REVIEWER UNREAD, alice WATCHER ACCEPTED", participants(id));
    assertTrue(reviews().removeParticipant("demo", id, Users.id("alice"), WATCHER, FAIL));
    assertTrue(reviews().removeParticipant("demo", id, Users.id("alice"), AUTHOR, FAIL));
    assertFalse(reviews().removeParticipant("demo", id, Users.id("alice"), AUTHOR, e -> errors.add(e.getMessage())));
    assertFalse(reviews().updateParticipant("demo", id, ReviewParticipantState.REJECTED, e -> errors.add(e.getMessage())));
    assertEquals("bob AUTHOR UNREAD, carol REVIEWER UNREAD", participants(id));
    assertEquals(List.of("2002: carol is already a reviewer of DEMO-CR-1", "2002: alice is not a author of DEMO-CR-1",
                         "2002: alice is not a participant of DEMO-CR-1"), errors);
  }

  @Test
  void revisionSelection() throws Exception {
    f = new ReviewsFixture(root);
    String a = f.commit("src/X.java", "class X {}\n", "Add X");
    f.server.commit("src/Y.java", "class Y {}\n", "Add Y");
    String b = f.commit("src/X.java", "class X {\n  int x;\n}\n", "Change X, add Y");
    f.git("rm", "-q", "src/Y.java");
    f.git("commit", "-q", "-m", "Remove Y");
    String c = f.git("rev-parse", "HEAD").trim();
    String unpushed = f.commit("src/Z.java", "class Z {}\n", "Add Z");
    f.git("push", "-q", "origin", c + ":main");
    String y = f.git("rev-parse", b + "^").trim();
    String id = f.create("X and Y", a, y, b, c);

    assertEquals("/src/X.java | A", summary(id, a, y, b, c));
    assertEquals("/src/X.java /src/Y.java | A M", summary(id, y, b));
    assertEquals("/src/Y.java | R", summary(id, c));
    FileDiffInfo diff = reviews().loadFileInReviewSummaryDiff("demo", id, "/src/X.java", b, List.of(b), false, FAIL);
    assertEquals(y + " " + b + " [0+1 0+3]", diff.getOldRevisionId() + " " + diff.getNewRevisionId() + " " + diff.getFragments().stream()
      .map(fr -> fr.getLeftFileStartLine() + "+" + fr.getLeftFileLineCount() + " " + fr.getRightFileStartLine() + "+" + fr.getRightFileLineCount()).toList());

    assertTrue(reviews().setFileInReviewReadStatus("demo", id, "/src/X.java", List.of(b), FAIL));
    assertEquals("/src/X.java /src/Y.java | A Mr", summary(id, y, b));
    assertEquals("/src/X.java | A", summary(id, a, b));

    assertTrue(reviews().removeRevisionsFromReview("demo", id, List.of(y, c), FAIL));
    assertEquals(List.of(b, a), revisions(id));
    assertFalse(reviews().addRevisionsToReview("demo", id, List.of(unpushed), e -> errors.add(e.getMessage())));
    assertFalse(reviews().addRevisionsToReview("demo", id, List.of(a), e -> errors.add(e.getMessage())));
    assertEquals(List.of("2002: Revision " + unpushed + " not found", "2002: Revision " + a.substring(0, 8) + " is already in review " + id), errors);
    assertEquals(List.of(id), reviews().loadReviewsForRevisions("demo", List.of(b, f.commits.get(0)), FAIL).stream().map(ReviewDescriptor::getReviewId).toList());
  }

  @Test
  void ghostReviewMatching() throws Exception {
    f = new ReviewsFixture(root);
    String review = f.create("Add Util", f.commits.get(1));
    String mine = f.commit("src/A.java", "class A {}\n", "Add A");
    String part = f.commit("src/B.java", "class B {}\n", "Add B");
    String other = f.commit("src/C.java", "class C {}\n", "Add C");
    RevisionMetaInfo notMine = new RevisionMetaInfo(meta(other).messageHash, meta(other).time, "carol <carol@example.com>");

    assertTrue(reviews().updateReviewGhost("demo", List.of(), new ReviewGhostData(List.of(meta(mine)), "Draft A", false,
                                                                                      List.of(Pair.create("bob", REVIEWER)), List.of()), FAIL));
    assertTrue(reviews().updateReviewGhost("demo", List.of(), new ReviewGhostData(review, List.of(meta(part))), FAIL));
    assertTrue(reviews().updateReviewGhost("demo", List.of(), new ReviewGhostData(List.of(notMine), "Draft C", false, List.of(), List.of()), FAIL));
    assertFalse(reviews().updateReviewGhost("demo", List.of(meta(f.commits.get(0))), null, FAIL));
    Map<RevisionMetaInfo, String> ghosts = reviews().loadRevisionsOfAllGhosts("demo", FAIL);
    assertEquals(new TreeMap<>(Map.of("Add A", "null", "Add B", review, "Add C", "null")), named(ghosts, mine, part, other));

    f.git("push", "-q", "origin", "main");
    waitUntil("the drafts of pushed commits become reviews", () -> reviews().loadRevisionsOfAllGhosts("demo", FAIL).size() == 1);
    assertEquals(notMine, reviews().loadRevisionsOfAllGhosts("demo", FAIL).keySet().iterator().next());
    assertEquals(List.of(part, f.commits.get(1)), revisions(review));
    assertEquals("Draft A " + List.of(mine), f.details("DEMO-CR-2").getTitle() + " " + revisions("DEMO-CR-2"));
    assertEquals("alice AUTHOR READ, bob REVIEWER UNREAD", participants("DEMO-CR-2"));
    assertEquals("DEMO-CR-2", reviews().getSuggestedReviewForGhosts("demo", mine, List.of("/src/Main.java")));
    assertEquals(review, reviews().getSuggestedReviewForGhosts("demo", other, List.of("/src/Util.java")));
  }

  /** The ghosts by the subject of the commit they match. */
  private Map<String, String> named(Map<RevisionMetaInfo, String> ghosts, String... hashes) throws Exception {
    Map<String, String> result = new TreeMap<>();
    for (String hash : hashes) {
      RevisionMetaInfo m = meta(hash);
      for (Map.Entry<RevisionMetaInfo, String> e : ghosts.entrySet()) {
        if (e.getKey().messageHash == m.messageHash) result.put(f.git("show", "-s", "--format=%s", hash).trim(), String.valueOf(e.getValue()));
      }
    }
    return result;
  }

  @Test
  void branchReviewsAndTheirPullRequests() throws Exception {
    f = new ReviewsFixture(root);
    for (String branch : List.of("merged", "squashed", "rebased", "conflicting")) {
      f.git("checkout", "-q", "-b", branch, "main");
      f.commit("src/" + branch + ".txt", branch + "\n", "Add " + branch);
      f.commit(branch.equals("conflicting") ? "src/Main.java" : "src/" + branch + "2.txt", branch + "\n", "More " + branch);
    }
    f.git("checkout", "-q", "main");
    f.commit("src/Main.java", "class Main { }\n", "Change Main");
    f.git("push", "-q", "origin", "main", "merged", "squashed", "rebased", "conflicting");
    UpsourceRevisionsClient revisions = f.connector.getClient().getRevisionsClient();
    for (String branch : List.of("merged", "squashed", "rebased", "conflicting")) {
      ReviewDescriptor review = reviews().createBranchReview("demo", branch, branch, FAIL);
      assertEquals(branch + " true 2", review.getBranch() + " " + review.isPullRequest() + " " + revisions(review.getReviewId()).size());
    }
    assertNull(reviews().createBranchReview("demo", "again", "merged", e -> errors.add(e.getMessage())));
    assertFalse(reviews().addRevisionsToReview("demo", "DEMO-CR-1", List.of(f.commits.get(0)), e -> errors.add(e.getMessage())));
    assertEquals(List.of("2002: Branch 'merged' is already in review DEMO-CR-1", "2002: The revisions of DEMO-CR-1 follow branch 'merged'"), errors);
    BranchDescriptor branch = revisions.loadBranchDetails("demo", "squashed", FAIL);
    assertEquals("DEMO-CR-2 true", branch.getReviewId() + " " + branch.isPullRequest());

    f.git("checkout", "-q", "merged");
    String third = f.commit("src/merged3.txt", "3\n", "Third of merged");
    f.git("push", "-q", "origin", "merged");
    f.git("checkout", "-q", "main");
    waitUntil("the branch review takes the new commit", () -> revisions("DEMO-CR-1").get(0).equals(third));
    PullRequestDescriptor conflicting = revisions.findPullRequest("demo", "conflicting", FAIL);
    assertEquals("conflicting true false false", conflicting.getHeadName() + " " + conflicting.isUpsourceHead() + " " + conflicting.isMerged() + " " +
                                                 conflicting.isMergeable());
    assertNull(revisions.findPullRequest("demo", "main", FAIL));

    for (String method : List.of("merge", "squash", "rebase")) {
      String name = Map.of("merge", "merged", "squash", "squashed", "rebase", "rebased").get(method);
      assertTrue(revisions.findPullRequest("demo", name, FAIL).isMergeable());
      MergePullRequestResponse response = revisions.mergePullRequest("demo", name, "Merge of " + name, method, FAIL);
      assertEquals("main OK", response.getBranch() + " " + response.getSyncResult());
      assertTrue(revisions.findPullRequest("demo", name, FAIL).isMerged());
    }
    f.git("pull", "-q", "--ff-only", "origin", "main");
    assertEquals(List.of("More rebased", "Add rebased", "Merge of squashed", "Merge of merged", "Change Main"),
                 List.of(f.git("log", "--first-parent", "-5", "--format=%s").strip().split("\n")));
    assertEquals("src/merged3.txt src/squashed2.txt src/rebased2.txt", String.join(" ", List.of("src/merged3.txt", "src/squashed2.txt", "src/rebased2.txt")
      .stream().filter(p -> f.server.repo.toPath().resolve(p).toFile().exists()).toList()));
  }
}
