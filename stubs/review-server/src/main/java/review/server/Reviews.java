// Stand-in review server: reviews (participants, revisions, queries, read marks, summary diffs, branch reviews and their merge), draft (ghost) reviews of unpushed commits, users and builds for a review.
package review.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.util.Pair;
import com.jetbrains.upsource.idea.client.BranchDescriptor;
import com.jetbrains.upsource.idea.client.BuildInfo;
import com.jetbrains.upsource.idea.client.DiffType;
import com.jetbrains.upsource.idea.client.FileDiffFragment;
import com.jetbrains.upsource.idea.client.PullRequestDescriptor;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewParticipantState;
import com.jetbrains.upsource.idea.client.ReviewState;
import com.jetbrains.upsource.idea.client.RevisionMetaInfo;
import com.jetbrains.upsource.idea.client.SyncResult;
import com.jetbrains.upsource.util.CommentMessageStringHash;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Review ids follow Projects.reviewIdPattern. A branch review tracks its branch (the server's pull request: its revisions are the
 * branch's commits beyond the default branch, and it can be merged there); a plain review holds the revisions added to it.
 */
public final class Reviews {
  private static final Type IDS = new TypeToken<List<String>>() {}.getType();
  private static final String EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";
  private static final Pattern TERM = Pattern.compile("(\\w+):\\s*(\\S+)|(\\S+)"), HUNK = Pattern.compile("(?m)^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@");
  private final ReviewServer myServer;
  private final State myState;
  private int myLastEvent;

  static final class State {
    Map<String, Integer> counters = new HashMap<>();
    List<Review> reviews = new ArrayList<>();
    List<Ghost> ghosts = new ArrayList<>();
    /** Build statuses by revision id: server data, written into data/reviews.json by hand (none by default). */
    Map<String, List<BuildInfo>> builds = new HashMap<>();
  }

  /** A review; read marks are "user fileId revisionId"; its history is what happened in it (read by the feed). */
  static final class Review {
    String projectId, reviewId, title, branch;
    ReviewState state = ReviewState.OPEN;
    boolean merged;
    List<Participant> participants = new ArrayList<>();
    List<String> revisions = new ArrayList<>();
    Set<String> read = new HashSet<>();
    List<Change> history = new ArrayList<>();
  }

  /** Sent as the client's ReviewParticipantImpl. */
  static final class Participant {
    String userId;
    ReviewParticipantRole role;
    ReviewParticipantState state;
  }

  /** Sent as the client's ReviewDescriptorImpl. */
  static final class Descriptor {
    String reviewId, projectId, title, branch;
    ReviewState state;
    List<Participant> participants;
    boolean pullRequest;
  }

  /** One step of a review's history: kind is created, renamed, state, participantAdded, participantRemoved, participantState, revisionsAdded, revisionsRemoved or merged. */
  static final class Change {
    long date;
    String actorId, kind, userId;
    ReviewParticipantRole role;
    ReviewParticipantState participantState;
    ReviewState state;
    List<String> revisions;
  }

  /** A draft review of unpushed commits, or (with existingReviewId) the unpushed part of a review: the plug-in's ReviewGhostData. */
  static final class Ghost {
    String projectId, userId, existingReviewId, title;
    Boolean isBranchReview;
    List<RevisionMetaInfo> revisions;
    List<Pair<String, ReviewParticipantRole>> participants;
    List<List<Pair<Long, String>>> discussions;
  }

  /** Sent as the client's RevisionDiffItemImpl, and with fragments as its FileDiffInfoImpl. */
  static final class DiffItem {
    String oldRevisionId, oldFileId, newRevisionId, newFileId;
    Boolean readStatus;
    DiffType diffType;
    List<FileDiffFragment> fragments;
  }

  /** Sent as the client's UsersForReviewImpl. */
  static final class ReviewUsers {
    String me;
    Set<String> committers, others;
  }

  Reviews(ReviewServer server) {
    myServer = server;
    myState = server.load("reviews", State.class);
    server.myTimer.scheduleWithFixedDelay(this::onNewCommits, 1, 1, TimeUnit.SECONDS);
  }

  /** The reviews of a project (read-only, for the feed). */
  List<Review> reviews(String projectId) { return myState.reviews.stream().filter(r -> r.projectId.equals(projectId)).toList(); }

  Descriptor descriptor(Review r) {
    Descriptor d = new Descriptor();
    d.reviewId = r.reviewId;
    d.projectId = r.projectId;
    d.title = r.title;
    d.branch = r.branch;
    d.state = r.state;
    d.participants = r.participants;
    d.pullRequest = r.branch != null;
    return d;
  }

  public Pair<List<Descriptor>, Boolean> loadReviews(Call c) {
    myServer.repo(c.str("projectId"));
    List<Descriptor> found = new ArrayList<>();
    List<Review> all = reviews(c.str("projectId"));
    for (int i = all.size() - 1; i >= 0; i--) if (matches(all.get(i), c.str("query"), myServer.myUser)) found.add(descriptor(all.get(i)));
    int limit = c.get("limit", int.class);
    return Pair.create(found.size() > limit ? found.subList(0, limit) : found, found.size() > limit);
  }

  /** Terms joined by spaces or "and": field: value (state, author, reviewer, watcher, mention in the title or comments; a user by name, "me" the caller), or text in the id or title. */
  private boolean matches(Review r, String query, String user) {
    Matcher m = TERM.matcher(query == null ? "" : query);
    while (m.find()) {
      if (m.group(3) != null) {
        String text = m.group(3).toLowerCase();
        if (!text.equals("and") && !(r.reviewId + " " + r.title).toLowerCase().contains(text)) return false;
        continue;
      }
      String value = m.group(2).equals("me") ? user : m.group(2);
      switch (m.group(1)) {
        case "state" -> { if (!r.state.name().equalsIgnoreCase(value)) return false; }
        case "author", "reviewer", "watcher" -> {
          if (r.participants.stream().noneMatch(p -> p.userId.equals(Users.id(value)) && p.role.toString().equals(m.group(1)))) return false;
        }
        case "mention" -> {
          StringBuilder text = new StringBuilder(r.title);
          for (Discussions.Discussion d : myServer.domain(Discussions.class).discussions(r.projectId)) {
            if (r.reviewId.equals(d.reviewId)) d.comments.forEach(comment -> text.append(' ').append(comment.text));
          }
          if (!text.toString().contains("@" + value) && !text.toString().contains("@{" + Users.id(value) + ",")) return false;
        }
        default -> throw new RpcError(100, "Unknown field '" + m.group(1) + "' in the query");
      }
    }
    return true;
  }

  public Descriptor loadReviewDetails(Call c) { return descriptor(sync(review(c))); }

  public List<Descriptor> loadReviewsForRevisions(Call c) {
    List<String> ids = c.get("revisionIds", IDS);
    return reviews(c.str("projectId")).stream().filter(r -> r.revisions.stream().anyMatch(ids::contains)).map(this::descriptor).toList();
  }

  public Descriptor createReviewInUpsource(Call c) {
    String projectId = c.str("projectId");
    return descriptor(create(projectId, c.myUser, c.str("title"), null, commits(projectId, c.get("revisionIds", IDS))));
  }

  public Descriptor createBranchReview(Call c) {
    String projectId = c.str("projectId"), branch = c.str("branch");
    File repo = myServer.repo(projectId);
    if (commit(repo, "refs/heads/" + branch) == null) throw fail("Branch '" + branch + "' not found");
    Review tracking = tracking(projectId, branch);
    if (tracking != null) throw fail("Branch '" + branch + "' is already in review " + tracking.reviewId);
    List<String> ids = branchRevisions(repo, branch);
    if (ids.isEmpty()) throw fail("Branch '" + branch + "' has no commits beyond " + defaultBranch(repo));
    return descriptor(create(projectId, c.myUser, c.str("title"), branch, ids));
  }

  private Review create(String projectId, String user, String title, String branch, List<String> ids) {
    if (title == null || title.isBlank()) throw fail("The review title is empty");
    for (String id : ids) inReview(projectId, id);
    Review r = new Review();
    r.projectId = projectId;
    r.reviewId = Projects.reviewIdPattern(projectId).replace("{}", String.valueOf(myState.counters.merge(projectId, 1, Integer::sum)));
    r.title = title.strip();
    r.branch = branch;
    r.revisions.addAll(ids);
    participant(r, user, ReviewParticipantRole.AUTHOR, ReviewParticipantState.READ);
    for (Revisions.Revision rev : Revisions.revisions(myServer.repo(projectId), ids)) participant(r, rev.authorId, ReviewParticipantRole.AUTHOR, ReviewParticipantState.UNREAD);
    myState.reviews.add(r);
    log(r, user, "created");
    return changed(r);
  }

  public boolean closeOrOpenReview(Call c) {
    Review r = review(c);
    r.state = c.get("open", boolean.class) ? ReviewState.OPEN : ReviewState.CLOSED;
    log(r, c.myUser, "state").state = r.state;
    changed(r);
    return true;
  }

  public boolean renameReview(Call c) {
    Review r = review(c);
    if (c.str("title") == null || c.str("title").isBlank()) throw fail("The review title is empty");
    r.title = c.str("title").strip();
    log(r, c.myUser, "renamed");
    changed(r);
    return true;
  }

  public boolean addRevisionsToReview(Call c) {
    Review r = editable(review(c));
    List<String> ids = commits(r.projectId, c.get("revisionIds", IDS));
    for (String id : ids) inReview(r.projectId, id);
    addRevisions(r, ids, c.myUser);
    return true;
  }

  private void addRevisions(Review r, List<String> ids, String user) {
    r.revisions.addAll(ids);
    log(r, user, "revisionsAdded").revisions = ids;
    changed(r);
  }

  public boolean removeRevisionsFromReview(Call c) {
    Review r = editable(review(c));
    List<String> ids = commits(r.projectId, c.get("revisionIds", IDS));
    ids.retainAll(r.revisions);
    r.revisions.removeAll(ids);
    log(r, c.myUser, "revisionsRemoved").revisions = ids;
    changed(r);
    return true;
  }

  public boolean addParticipant(Call c) {
    Review r = review(c);
    String userId = c.str("userId");
    ReviewParticipantRole role = c.get("role", ReviewParticipantRole.class);
    if (find(r, userId, role) != null) throw fail(myServer.myUsers.names().getOrDefault(userId, userId) + " is already a " + role + " of " + r.reviewId);
    participant(r, userId, role, ReviewParticipantState.UNREAD);
    Change change = log(r, c.myUser, "participantAdded");
    change.userId = userId;
    change.role = role;
    changed(r);
    return true;
  }

  public boolean removeParticipant(Call c) {
    Review r = review(c);
    String userId = c.str("userId");
    ReviewParticipantRole role = c.get("role", ReviewParticipantRole.class);
    Participant p = find(r, userId, role);
    if (p == null) throw fail(myServer.myUsers.names().getOrDefault(userId, userId) + " is not a " + role + " of " + r.reviewId);
    r.participants.remove(p);
    Change change = log(r, c.myUser, "participantRemoved");
    change.userId = userId;
    change.role = role;
    changed(r);
    return true;
  }

  /** Sets the caller's state (accepted, concern raised, or read again to resume) in each of their roles. */
  public boolean updateParticipant(Call c) {
    Review r = review(c);
    ReviewParticipantState state = c.get("state", ReviewParticipantState.class);
    List<Participant> mine = r.participants.stream().filter(p -> p.userId.equals(c.myUser)).toList();
    if (mine.isEmpty()) throw fail(myServer.myUser + " is not a participant of " + r.reviewId);
    for (Participant p : mine) p.state = state;
    log(r, c.myUser, "participantState").participantState = state;
    changed(r);
    return true;
  }

  private static Participant find(Review r, String userId, ReviewParticipantRole role) {
    return r.participants.stream().filter(p -> p.userId.equals(userId) && p.role == role).findFirst().orElse(null);
  }

  private static void participant(Review r, String userId, ReviewParticipantRole role, ReviewParticipantState state) {
    if (find(r, userId, role) != null) return;
    Participant p = new Participant();
    p.userId = userId;
    p.role = role;
    p.state = state;
    r.participants.add(p);
  }

  /** Newest first; a plain review's branch hint is the one branch (not the default one) that holds its newest revision. */
  public Map<String, Object> loadRevisionsInReviewInfo(Call c) {
    Review r = sync(review(c));
    File repo = myServer.repo(r.projectId);
    List<String> ids = ordered(repo, r.revisions, false);
    Map<String, Object> info = new HashMap<>();
    info.put("revisionDescriptors", Revisions.revisions(repo, ids));
    if (r.branch == null && !ids.isEmpty()) {
      Set<String> branches = branches(repo, ids.get(0));
      if (branches.size() == 1 && !branches.contains(defaultBranch(repo))) info.put("branchHint", branches.iterator().next());
    }
    return info;
  }

  public List<DiffItem> loadReviewSummaryDiff(Call c) { return summary(c, review(c), null); }

  /** The file's item of the summary diff with its changed line ranges. */
  public DiffItem loadFileInReviewSummaryDiff(Call c) {
    List<DiffItem> items = summary(c, review(c), c.str("fileId"));
    if (items.isEmpty()) return null;
    DiffItem item = items.get(0);
    File repo = myServer.repo(c.str("projectId"));
    FileDiffFragment f = new FileDiffFragment();
    item.fragments = new ArrayList<>(List.of(f));
    if (item.diffType == DiffType.ADDED) f.rightFileLineCount = lines(repo, item.newRevisionId, item.newFileId);
    else if (item.diffType == DiffType.REMOVED) f.leftFileLineCount = lines(repo, item.oldRevisionId, item.oldFileId);
    else {
      item.fragments.clear();
      List<String> args = new ArrayList<>(List.of("diff", "-U0", item.oldRevisionId + ":" + item.oldFileId.substring(1),
                                                   item.newRevisionId + ":" + item.newFileId.substring(1)));
      if (c.get("ignoreWhitespaces", boolean.class)) args.add(1, "-w");
      String diff = Git.run(repo, args.toArray(String[]::new));
      for (Matcher m = HUNK.matcher(diff); m.find(); ) {
        FileDiffFragment hunk = new FileDiffFragment();
        hunk.leftFileLineCount = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        hunk.leftFileStartLine = Integer.parseInt(m.group(1)) - (hunk.leftFileLineCount == 0 ? 0 : 1);
        hunk.rightFileLineCount = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
        hunk.rightFileStartLine = Integer.parseInt(m.group(3)) - (hunk.rightFileLineCount == 0 ? 0 : 1);
        item.fragments.add(hunk);
      }
    }
    return item;
  }

  private static int lines(File repo, String revisionId, String fileId) {
    return (int)Git.run(repo, "show", revisionId + ":" + fileId.substring(1)).chars().filter(ch -> ch == '\n').count();
  }

  /** Files changed by the chosen revisions of the review, from the parent of the oldest to the newest; read when read at each of them. */
  private List<DiffItem> summary(Call c, Review r, String onlyFile) {
    File repo = myServer.repo(r.projectId);
    List<String> chosen = c.get("revisionIds", IDS);
    List<String> ids = ordered(repo, r.revisions.stream().filter(chosen::contains).toList(), true);
    List<DiffItem> items = new ArrayList<>();
    if (ids.isEmpty()) return items;
    Map<String, Set<String>> touched = new HashMap<>();
    for (String id : ids) {
      for (String path : Git.run(repo, "diff-tree", "--root", "-r", "--name-only", "--no-commit-id", id).split("\n")) {
        if (!path.isEmpty()) touched.computeIfAbsent("/" + path, k -> new HashSet<>()).add(id);
      }
    }
    String base = commit(repo, ids.get(0) + "^"), head = ids.get(ids.size() - 1);
    for (String line : Git.run(repo, "diff", "--name-status", "--no-renames", base == null ? EMPTY_TREE : base, head).split("\n")) {
      String fileId = "/" + line.substring(line.indexOf('\t') + 1);
      if (line.isEmpty() || !touched.containsKey(fileId) || onlyFile != null && !onlyFile.equals(fileId)) continue;
      DiffItem item = new DiffItem();
      item.diffType = line.charAt(0) == 'A' ? DiffType.ADDED : line.charAt(0) == 'D' ? DiffType.REMOVED : null;
      if (item.diffType != DiffType.ADDED) {
        item.oldRevisionId = base;
        item.oldFileId = fileId;
      }
      if (item.diffType != DiffType.REMOVED) {
        item.newRevisionId = head;
        item.newFileId = fileId;
      }
      item.readStatus = touched.get(fileId).stream().allMatch(id -> r.read.contains(c.myUser + " " + fileId + " " + id));
      items.add(item);
    }
    return items;
  }

  public boolean setFileInReviewReadStatus(Call c) {
    Review r = review(c);
    for (String id : c.<List<String>>get("revisionIds", IDS)) r.read.add(c.myUser + " " + c.str("fileId") + " " + id);
    myServer.save("reviews", myState);
    return true;
  }

  /** Each revision of the caller's draft reviews with the id of the review it belongs to (null for a draft review). */
  public List<Pair<RevisionMetaInfo, String>> loadRevisionsOfAllGhosts(Call c) {
    List<Pair<RevisionMetaInfo, String>> result = new ArrayList<>();
    for (Ghost g : ghosts(c)) for (RevisionMetaInfo m : g.revisions) result.add(Pair.create(m, g.existingReviewId));
    return result;
  }

  /** Replaces the ghost holding exactly revisionsToDrop (if any) by ghostData (if any); false when that ghost is gone. */
  public boolean updateReviewGhost(Call c) {
    Set<RevisionMetaInfo> drop = new HashSet<>(c.<List<RevisionMetaInfo>>get("revisionsToDrop", new TypeToken<List<RevisionMetaInfo>>() {}.getType()));
    if (!drop.isEmpty() && !myState.ghosts.removeIf(g -> ghosts(c).contains(g) && drop.equals(new HashSet<>(g.revisions)))) return false;
    Ghost g = c.get("ghostData", Ghost.class);
    if (g != null) {
      g.projectId = c.str("projectId");
      g.userId = c.myUser;
      myState.ghosts.add(g);
    }
    myServer.save("reviews", myState);
    return true;
  }

  private List<Ghost> ghosts(Call c) {
    return myState.ghosts.stream().filter(g -> g.projectId.equals(c.str("projectId")) && g.userId.equals(c.myUser)).toList();
  }

  /** The open review holding the revision, else the newest open review with a revision that changed one of the files. */
  public String getSuggestedReviewForGhosts(Call c) {
    List<String> files = c.get("files", IDS), touching = new ArrayList<>(List.of(c.str("revisionId")));
    if (!files.isEmpty()) {
      List<String> args = new ArrayList<>(List.of("log", "--branches", "--format=%H", "--"));
      files.forEach(f -> args.add(f.substring(1)));
      touching.addAll(List.of(Git.run(myServer.repo(c.str("projectId")), args.toArray(String[]::new)).split("\n")));
    }
    List<Review> open = reviews(c.str("projectId")).stream().filter(r -> r.state == ReviewState.OPEN).toList();
    for (String id : touching) {
      for (int i = open.size() - 1; i >= 0; i--) if (open.get(i).revisions.contains(id)) return open.get(i).reviewId;
    }
    return null;
  }

  /** The caller (me), the authors of the review's revisions (committers) and the project's other authors, by name matching the pattern. */
  public ReviewUsers getCategorizedUsersForReview(Call c) {
    Review r = review(c);
    File repo = myServer.repo(r.projectId);
    String pattern = c.str("pattern") == null ? "" : c.str("pattern").toLowerCase();
    Map<String, String> names = myServer.myUsers.names();
    ReviewUsers users = new ReviewUsers();
    Comparator<String> byName = Comparator.comparing(names::get);
    users.committers = new TreeSet<>(byName);
    users.others = new TreeSet<>(byName);
    for (Revisions.Revision rev : Revisions.revisions(repo, r.revisions)) users.committers.add(rev.authorId);
    for (String name : Git.run(repo, "log", "--all", "--format=%an").split("\n")) users.others.add(Users.id(name));
    users.others.add(c.myUser);
    users.others.removeAll(users.committers);
    users.me = myServer.myUser.toLowerCase().contains(pattern) ? c.myUser : null;
    for (Set<String> set : List.of(users.committers, users.others)) {
      set.removeIf(u -> names.get(u).isEmpty() || u.equals(c.myUser) || !names.get(u).toLowerCase().contains(pattern));
    }
    return users;
  }

  public Map<String, List<BuildInfo>> loadBuildStatus(Call c) {
    Map<String, List<BuildInfo>> result = new HashMap<>();
    for (String id : c.<List<String>>get("revisionIds", IDS)) if (myState.builds.containsKey(id)) result.put(id, myState.builds.get(id));
    return result;
  }

  public BranchDescriptor loadBranchDetails(Call c) {
    BranchDescriptor d = new BranchDescriptor();
    Review r = tracking(c.str("projectId"), c.str("branch"));
    d.reviewId = r == null ? null : r.reviewId;
    d.pullRequest = r != null;
    return d;
  }

  /** The pull request of a branch review: mergeable when git merges the branch into the default branch without conflicts. */
  public PullRequestDescriptor findPullRequest(Call c) {
    Review r = tracking(c.str("projectId"), c.str("branch"));
    if (r == null) return null;
    File repo = myServer.repo(r.projectId);
    String target = defaultBranch(repo);
    PullRequestDescriptor d = new PullRequestDescriptor();
    d.headName = r.branch;
    d.upsourceHead = true;
    d.merged = r.merged || Git.test(repo, "merge-base", "--is-ancestor", "refs/heads/" + r.branch, "refs/heads/" + target);
    d.mergeable = !d.merged && Git.test(repo, "merge-tree", "--write-tree", "refs/heads/" + target, "refs/heads/" + r.branch);
    return d;
  }

  /** Merges the branch into the default branch (merge, squash or rebase) in a temporary worktree of the server's repository. */
  public Map<String, Object> mergePullRequest(Call c) throws IOException {
    Review r = tracking(c.str("projectId"), c.str("branch"));
    if (r == null) throw fail("No review tracks branch '" + c.str("branch") + "'");
    File repo = myServer.repo(r.projectId), tmp = Files.createTempDirectory("merge").toFile();
    String target = defaultBranch(repo), base = commit(repo, "refs/heads/" + target), tip = commit(repo, "refs/heads/" + r.branch), head;
    String message = c.str("commitMessage") == null || c.str("commitMessage").isBlank() ? "Merge " + r.reviewId : c.str("commitMessage");
    String[] user = {"-c", "user.name=" + myServer.myUser, "-c", "user.email=" + myServer.myUser + "@localhost"};
    Git.run(repo, "worktree", "add", "--detach", tmp.getPath(), base);
    try {
      switch (String.valueOf(c.str("mergeMethod"))) {
        case "squash" -> {
          Git.run(tmp, "merge", "--squash", tip);
          Git.run(tmp, user[0], user[1], user[2], user[3], "commit", "-q", "-m", message);
        }
        case "rebase" -> Git.run(tmp, user[0], user[1], user[2], user[3], "cherry-pick", base + ".." + tip);
        default -> Git.run(tmp, user[0], user[1], user[2], user[3], "merge", "--no-ff", "-m", message, tip);
      }
      head = Git.run(tmp, "rev-parse", "HEAD").trim();
    }
    finally {
      Git.run(repo, "worktree", "remove", "--force", tmp.getPath());
    }
    // the default branch is the one checked out (HEAD): a working tree gets the merge too
    if (Git.run(repo, "rev-parse", "--is-bare-repository").trim().equals("false")) Git.run(repo, "read-tree", "-u", "-m", base, head);
    Git.run(repo, "update-ref", "refs/heads/" + target, head, base);
    r.merged = true;
    log(r, c.myUser, "merged");
    changed(r);
    return Map.of("branch", target, "syncResult", SyncResult.OK);
  }

  /** New commits (Revisions' "revisionIndexed" events) move branch reviews along and materialize the draft reviews they match. */
  private void onNewCommits() {
    try {
      JsonObject events = myServer.myEvents.since(myLastEvent, 0);
      myLastEvent = events.get("last").getAsInt();
      Map<String, List<String>> added = new LinkedHashMap<>();
      for (JsonElement e : events.getAsJsonArray("events")) {
        JsonObject event = e.getAsJsonObject();
        if (event.get("type").getAsString().equals("revisionIndexed")) {
          added.computeIfAbsent(event.get("projectId").getAsString(), k -> new ArrayList<>()).add(event.get("key").getAsString());
        }
      }
      synchronized (myServer) {
        added.forEach((projectId, ids) -> {
          for (Review r : reviews(projectId)) if (r.branch != null && r.state == ReviewState.OPEN) sync(r);
          materialize(projectId, ids);
        });
      }
    }
    catch (InterruptedException | RuntimeException e) {
      // the repository is being changed; the commits are looked at with the next ones
    }
  }

  /** A ghost's revisions that match pushed commits (message, author time and author) become a review or join its review. */
  private void materialize(String projectId, List<String> ids) {
    File repo = myServer.repo(projectId);
    List<String> args = new ArrayList<>(List.of("show", "-s", "--format=%H%x00%at%x00%an%x00%ae%x00%B%x1e"));
    args.addAll(ids);
    List<String[]> commits = new ArrayList<>();
    for (String record : Git.run(repo, args.toArray(String[]::new)).split("\u001e")) {
      String[] f = record.strip().split("\u0000", 5);
      if (f.length == 5) commits.add(f);
    }
    boolean materialized = false;
    for (Ghost g : new ArrayList<>(myState.ghosts)) {
      if (!g.projectId.equals(projectId)) continue;
      List<String> found = new ArrayList<>();
      List<RevisionMetaInfo> left = new ArrayList<>();
      for (RevisionMetaInfo m : g.revisions) {
        String[] f = commits.stream().filter(x -> m.time == Long.parseLong(x[1]) * 1000 && m.author.contains(x[3].isEmpty() ? x[2] : x[3])
                                                  && m.messageHash == CommentMessageStringHash.calc(x[4])).findFirst().orElse(null);
        if (f != null) found.add(f[0]);
        else left.add(m);
      }
      if (found.isEmpty()) continue;
      Review r = g.existingReviewId == null ? null : myState.reviews.stream().filter(x -> x.reviewId.equals(g.existingReviewId)).findFirst().orElse(null);
      if (r == null) {
        List<String> branches = new ArrayList<>(branches(repo, found.get(found.size() - 1)));
        branches.remove(defaultBranch(repo));
        r = create(projectId, g.userId, g.title == null ? "Untitled" : g.title, Boolean.TRUE.equals(g.isBranchReview) && !branches.isEmpty() ? branches.get(0) : null, found);
        for (Pair<String, ReviewParticipantRole> p : g.participants == null ? List.<Pair<String, ReviewParticipantRole>>of() : g.participants) {
          participant(r, p.first, p.second, ReviewParticipantState.UNREAD);
        }
        System.out.println("Draft review " + r.reviewId + " \"" + r.title + "\" created from pushed commits of " + g.userId);
      }
      else if (r.branch == null) addRevisions(r, found, g.userId);
      myState.ghosts.remove(g);
      if (!left.isEmpty()) {
        Ghost part = new Ghost();
        part.projectId = projectId;
        part.userId = g.userId;
        part.existingReviewId = r.reviewId;
        part.revisions = left;
        myState.ghosts.add(part);
      }
      materialized = true;
    }
    if (materialized) {
      myServer.save("reviews", myState);
      myServer.myEvents.add("reviewGhostsMaterialized", projectId, null, projectId);
    }
  }

  /** A branch review takes the branch's new commits. */
  private Review sync(Review r) {
    if (r.branch == null || r.state != ReviewState.OPEN || r.merged) return r;
    File repo = myServer.repo(r.projectId);
    if (commit(repo, "refs/heads/" + r.branch) == null) return r;
    List<String> added = branchRevisions(repo, r.branch);
    added.removeAll(r.revisions);
    if (!added.isEmpty()) addRevisions(r, added, null);
    return r;
  }

  private static List<String> branchRevisions(File repo, String branch) {
    String out = Git.run(repo, "rev-list", "--reverse", "refs/heads/" + branch, "--not", "refs/heads/" + defaultBranch(repo));
    return out.isBlank() ? new ArrayList<>() : new ArrayList<>(List.of(out.strip().split("\n")));
  }

  private Review tracking(String projectId, String branch) {
    myServer.repo(projectId);
    List<Review> all = reviews(projectId);
    for (int i = all.size() - 1; i >= 0; i--) if (branch.equals(all.get(i).branch)) return all.get(i);
    return null;
  }

  private Review review(Call c) {
    String reviewId = c.str("reviewId");
    myServer.repo(c.str("projectId"));
    return reviews(c.str("projectId")).stream().filter(r -> r.reviewId.equalsIgnoreCase(reviewId)).findFirst()
      .orElseThrow(() -> fail("Review '" + reviewId + "' not found"));
  }

  private static Review editable(Review r) {
    if (r.branch != null) throw fail("The revisions of " + r.reviewId + " follow branch '" + r.branch + "'");
    return r;
  }

  /** Throws when the revision is in a review. */
  private void inReview(String projectId, String id) {
    for (Review r : reviews(projectId)) {
      if (r.revisions.contains(id)) throw fail("Revision " + id.substring(0, 8) + " is already in review " + r.reviewId);
    }
  }

  /** The full hashes of the revisions; throws for one the server lacks. */
  private List<String> commits(String projectId, List<String> ids) {
    File repo = myServer.repo(projectId);
    List<String> result = new ArrayList<>();
    for (String id : new LinkedHashSet<>(ids)) {
      String commit = commit(repo, id);
      if (commit == null) throw fail("Revision " + id + " not found");
      result.add(commit);
    }
    return result;
  }

  /** The full hash of the commit, or null. */
  private static String commit(File repo, String rev) {
    try {
      return Git.run(repo, "rev-parse", "--verify", "-q", rev + "^{commit}").trim();
    }
    catch (RpcError e) {
      return null;
    }
  }

  static String defaultBranch(File repo) { return Git.run(repo, "symbolic-ref", "--short", "HEAD").trim(); }

  private static Set<String> branches(File repo, String id) {
    return new LinkedHashSet<>(List.of(Git.run(repo, "branch", "--format=%(refname:short)", "--contains", id).strip().split("\n")));
  }

  /** The revisions in the repository's order, oldest or newest first. */
  private static List<String> ordered(File repo, Collection<String> ids, boolean oldestFirst) {
    if (ids.isEmpty()) return new ArrayList<>();
    List<String> args = new ArrayList<>(List.of("rev-list", "--topo-order"));
    if (oldestFirst) args.add("--reverse");
    args.addAll(ids);
    List<String> result = new ArrayList<>(List.of(Git.run(repo, args.toArray(String[]::new)).split("\n")));
    result.retainAll(ids);
    return result;
  }

  private static Change log(Review r, String actorId, String kind) {
    Change change = new Change();
    change.date = System.currentTimeMillis();
    change.actorId = actorId;
    change.kind = kind;
    r.history.add(change);
    return change;
  }

  /** Saves and tells the clients: "reviewChanged" (key: review id) and "reviewInfoChanged" (with the review). */
  private Review changed(Review r) {
    myServer.save("reviews", myState);
    myServer.myEvents.add("reviewChanged", r.projectId, r.reviewId, null);
    myServer.myEvents.add("reviewInfoChanged", r.projectId, r.reviewId, descriptor(r));
    return r;
  }

  private static RpcError fail(String message) { return new RpcError(2002, message); }
}
