// Stand-in review server: the discussions domain: discussions anchored to file ranges at revisions, comments, labels, reactions, flags.
package review.server;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.DiscussionFlag;
import com.jetbrains.upsource.idea.client.ReadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A discussion's range is in the text of its file at its revision; at later revisions it moves with the lines changed in between. */
public final class Discussions {
  private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@", Pattern.MULTILINE);
  private static final List<Label> PREDEFINED = List.of(label("bug", "bug", "0"), label("question", "question", "5"),
                                                        label("style", "style", "7"));
  private final ReviewServer myServer;
  private final State myState;

  static final class State {
    int lastId;
    List<Discussion> discussions = new ArrayList<>();
    List<Label> labels = new ArrayList<>();
  }

  /** Kept as is; sent (with labels and review filled in) as the plug-in's DiscussionInFile. A review discussion may have no file. */
  static final class Discussion {
    String discussionId, projectId, reviewId, revisionId, inlineRevisionId, fileId;
    TextRange textRange;
    boolean resolved;
    List<Comment> comments = new ArrayList<>();
    List<String> labelIds = new ArrayList<>();
    ReadStatus read = ReadStatus.READ;
    Boolean star = false;
    List<Label> labels;
    Reviews.Descriptor review;
  }

  /** Sent as the plug-in's CommentDescriptor. */
  static final class Comment {
    String discussionId, commentId, parentId, text, authorId;
    long date;
    boolean editable = true;
    List<Reaction> reactions = new ArrayList<>();
  }

  /** Sent as the client's ReactionInfoImpl. */
  static final class Reaction {
    String reactionId;
    List<String> usersIds = new ArrayList<>();
  }

  /** Sent as the plug-in's DiscussionLabel; its style as the client's LabelStyleImpl, a color id of LabelsClientImpl. */
  static final class Label {
    String id, name, projectId;
    Map<String, String> style;
  }

  /** Sent as the plug-in's DiscussionInFeed. */
  static final class InFeed {
    Discussion discussionInFile;
    String projectId, fileId, revisionId;
    Boolean deleted;
  }

  Discussions(ReviewServer server) {
    myServer = server;
    myState = server.load("discussions", State.class);
  }

  private static Label label(String id, String name, String color) {
    Label label = new Label();
    label.id = id;
    label.name = name;
    label.style = Map.of("color", color);
    return label;
  }

  /** The project's discussions, oldest first (for the feed). */
  List<Discussion> discussions(String projectId) {
    return myState.discussions.stream().filter(d -> d.projectId.equals(projectId)).toList();
  }

  /** The project's discussion holding the comment, or null. */
  Discussion withComment(String projectId, String commentId) {
    return discussions(projectId).stream().filter(d -> d.comments.stream().anyMatch(c -> c.commentId.equals(commentId))).findFirst().orElse(null);
  }

  /** The discussion as the feed and the events send it. */
  InFeed inFeed(Discussion d, boolean deleted) {
    InFeed f = new InFeed();
    f.discussionInFile = view(d);
    f.projectId = d.projectId;
    f.fileId = d.fileId;
    f.revisionId = d.revisionId;
    f.deleted = deleted;
    return f;
  }

  private Discussion view(Discussion d) {
    Discussion v = ReviewServer.GSON.fromJson(ReviewServer.GSON.toJson(d), Discussion.class);
    v.labels = new ArrayList<>();
    for (String id : d.labelIds) v.labels.add(findLabel(d.projectId, id));
    v.review = d.reviewId == null ? null : myServer.domain(Reviews.class).descriptor(review(d.projectId, d.reviewId));
    return v;
  }

  /** The project's review; an unknown one is an error of the call. */
  private Reviews.Review review(String projectId, String reviewId) {
    return myServer.domain(Reviews.class).reviews(projectId).stream().filter(r -> r.reviewId.equalsIgnoreCase(reviewId)).findFirst()
      .orElseThrow(() -> new RpcError(2017, "Review '" + reviewId + "' not found"));
  }

  private Discussion find(Call c) {
    myServer.repo(c.str("projectId"));
    String id = c.str("discussionId");
    for (Discussion d : myState.discussions) if (d.discussionId.equals(id)) return d;
    throw new RpcError(2010, "Discussion '" + id + "' not found");
  }

  private static Comment comment(Discussion d, String id) {
    for (Comment comment : d.comments) if (comment.commentId.equals(id)) return comment;
    throw new RpcError(2011, "Comment '" + id + "' not found");
  }

  private Label findLabel(String projectId, String id) {
    for (Label label : myState.labels) if (label.id.equals(id) && label.projectId.equals(projectId)) return label;
    for (Label label : PREDEFINED) if (label.id.equals(id)) return label;
    throw new RpcError(2012, "Label '" + id + "' not found");
  }

  private static String text(Call c) {
    String text = c.str("text");
    if (text == null || text.isBlank()) throw new RpcError(2013, "The comment is empty");
    return text;
  }

  /** Saves, then tells the clients: the comments of the discussion's file, revision and review, and the discussion itself. */
  private void changed(Discussion d, boolean deleted, Comment reactions) {
    myServer.save("discussions", myState);
    myServer.myEvents.add("commentsChanged", d.projectId, nz(d.fileId) + "\n" + nz(d.revisionId) + "\n" + nz(d.reviewId), null);
    Map<String, Object> change = new HashMap<>();
    change.put("changedDiscussionIdFeed", inFeed(d, deleted));
    if (reactions != null) {
      change.put("updatedReactionsCommentId", reactions.commentId);
      change.put("updatedReactions", reactions.reactions);
    }
    myServer.myEvents.add("discussionUpdated", d.projectId, d.discussionId, change);
  }

  private static String nz(String s) { return s == null ? "" : s; }

  /** The file's discussions at the revision: those made there or at an earlier revision, their ranges moved to this one. */
  public List<Discussion> loadFileDiscussions(Call c) {
    String projectId = c.str("projectId"), revisionId = c.str("revisionId"), fileId = c.str("fileId");
    File repo = myServer.repo(projectId);
    Set<String> earlier = null;
    List<Discussion> result = new ArrayList<>();
    for (Discussion d : discussions(projectId)) {
      if (!fileId.equals(d.fileId)) continue;
      if (earlier == null) earlier = Set.of(Git.run(repo, "rev-list", revisionId).split("\n"));
      if (!earlier.contains(d.revisionId)) continue;
      Discussion v = view(d);
      if (!d.revisionId.equals(revisionId)) {
        v.textRange = move(repo, d.revisionId, revisionId, fileId.substring(1), d.textRange);
        v.revisionId = revisionId;
      }
      result.add(v);
    }
    return result;
  }

  public List<Discussion> loadRevisionDiscussions(Call c) {
    String revisionId = c.str("revisionId");
    myServer.repo(c.str("projectId"));
    return discussions(c.str("projectId")).stream().filter(d -> revisionId.equals(d.revisionId)).map(this::view).toList();
  }

  /** For each revision: its number of discussions and whether one of them is resolved. */
  public Map<String, Pair<Integer, Boolean>> loadRevisionDiscussionsCount(Call c) {
    Map<String, Pair<Integer, Boolean>> result = new LinkedHashMap<>();
    List<String> revisionIds = c.get("revisionIds", new TypeToken<List<String>>() {}.getType());
    myServer.repo(c.str("projectId"));
    for (String revisionId : revisionIds) {
      List<Discussion> list = discussions(c.str("projectId")).stream().filter(d -> revisionId.equals(d.revisionId)).toList();
      result.put(revisionId, Pair.create(list.size(), list.stream().anyMatch(d -> d.resolved)));
    }
    return result;
  }

  /** The review's discussions shown at the given revisions (made there, or in a diff with one of them): at any when none are given. */
  public List<Discussion> loadReviewSummaryDiscussions(Call c) {
    String reviewId = review(c.str("projectId"), c.str("reviewId")).reviewId;
    List<String> revisionIds = c.get("revisionIds", new TypeToken<List<String>>() {}.getType());
    return discussions(c.str("projectId")).stream().filter(d -> reviewId.equals(d.reviewId) && (revisionIds == null
      || revisionIds.contains(d.inlineRevisionId != null ? d.inlineRevisionId : d.revisionId))).map(this::view).toList();
  }

  public Discussion createDiscussion(Call c) {
    String projectId = c.str("projectId"), reviewId = c.str("reviewId");
    DiscussionAnchor anchor = c.get("anchor", DiscussionAnchor.class);
    File repo = myServer.repo(projectId);
    if (reviewId != null) reviewId = review(projectId, reviewId).reviewId;
    if (anchor.fileId != null) {
      int length = Git.run(repo, "show", anchor.revisionId + ":" + anchor.fileId.substring(1)).length();
      if (anchor.textRange == null || anchor.textRange.getEndOffset() > length || anchor.textRange.getStartOffset() < 0) {
        throw new RpcError(2014, "The range " + anchor.textRange + " is outside " + anchor.fileId + " (" + length + " characters)");
      }
    }
    Discussion d = new Discussion();
    d.discussionId = "d" + ++myState.lastId;
    d.projectId = projectId;
    d.reviewId = reviewId;
    d.revisionId = anchor.revisionId;
    d.inlineRevisionId = anchor.inlineRevisionId;
    d.fileId = anchor.fileId;
    d.textRange = anchor.textRange;
    d.resolved = anchor.resolved;
    d.comments.add(newComment(d, null, text(c), c.myUser));
    myState.discussions.add(d);
    changed(d, false, null);
    return view(d);
  }

  private Comment newComment(Discussion d, String parentId, String text, String user) {
    Comment comment = new Comment();
    comment.discussionId = d.discussionId;
    comment.commentId = "c" + ++myState.lastId;
    comment.parentId = parentId;
    comment.text = text;
    comment.authorId = user;
    comment.date = System.currentTimeMillis();
    return comment;
  }

  public Comment addComment(Call c) {
    Discussion d = find(c);
    Comment comment = newComment(d, c.str("parentCommentId"), text(c), c.myUser);
    d.comments.add(comment);
    changed(d, false, null);
    return comment;
  }

  public boolean updateComment(Call c) {
    Discussion d = find(c);
    comment(d, c.str("commentId")).text = text(c);
    changed(d, false, null);
    return true;
  }

  /** Removing the last comment removes the discussion. */
  public boolean removeComment(Call c) {
    Discussion d = find(c);
    d.comments.remove(comment(d, c.str("commentId")));
    if (d.comments.isEmpty()) myState.discussions.remove(d);
    changed(d, d.comments.isEmpty(), null);
    return true;
  }

  /** Resolves or reopens the discussion, and moves it to the anchor's revision and range when the anchor has them. */
  public boolean updateDiscussion(Call c) {
    Discussion d = find(c);
    DiscussionAnchor anchor = c.get("anchor", DiscussionAnchor.class);
    d.resolved = anchor.resolved;
    if (anchor.revisionId != null && anchor.textRange != null) {
      d.revisionId = anchor.revisionId;
      d.textRange = anchor.textRange;
    }
    changed(d, false, null);
    return true;
  }

  public boolean changeDiscussionFlag(Call c) {
    Discussion d = find(c);
    boolean flag = c.get("flag", boolean.class);
    if (c.get("discussionFlag", DiscussionFlag.class) == DiscussionFlag.STAR) d.star = flag;
    else d.read = flag ? ReadStatus.READ : ReadStatus.MANUALLY_UNREAD;
    changed(d, false, null);
    return true;
  }

  public boolean toggleReaction(Call c) {
    Discussion d = find(c);
    Comment comment = comment(d, c.str("commentId"));
    String reactionId = c.str("reactionId");
    Reaction reaction = comment.reactions.stream().filter(r -> r.reactionId.equals(reactionId)).findFirst().orElse(null);
    if (reaction == null) {
      reaction = new Reaction();
      reaction.reactionId = reactionId;
      comment.reactions.add(reaction);
    }
    reaction.usersIds.remove(c.myUser);
    if (c.get("doAdd", boolean.class)) reaction.usersIds.add(c.myUser);
    if (reaction.usersIds.isEmpty()) comment.reactions.remove(reaction);
    changed(d, false, comment);
    return true;
  }

  public Label addDiscussionLabel(Call c) {
    Discussion d = find(c);
    Label label = findLabel(d.projectId, c.str("labelId"));
    if (!d.labelIds.contains(label.id)) d.labelIds.add(label.id);
    changed(d, false, null);
    return label;
  }

  public boolean removeDiscussionLabel(Call c) {
    Discussion d = find(c);
    d.labelIds.remove(c.str("labelId"));
    changed(d, false, null);
    return true;
  }

  /** Sent as the client's LabelsInfoImpl: the predefined labels and the project's own (none without a project). */
  public Map<String, List<Label>> getLabelsInfo(Call c) {
    String projectId = c.str("projectId");
    return Map.of("predefinedLabels", PREDEFINED,
                  "customLabels", myState.labels.stream().filter(l -> l.projectId.equals(projectId)).toList());
  }

  /** Creates a label of the project (no id) or renames and recolors one. */
  public Label createOrEditLabel(Call c) {
    String projectId = c.str("projectId"), id = c.str("id"), name = c.str("name");
    myServer.repo(projectId);
    if (name == null || name.isBlank()) throw new RpcError(2015, "The label has no name");
    Label label = id == null ? label("l" + ++myState.lastId, name, c.str("color")) : findLabel(projectId, id);
    if (PREDEFINED.contains(label)) throw new RpcError(2016, "The label '" + label.name + "' cannot be changed");
    if (id == null) {
      label.projectId = projectId;
      myState.labels.add(label);
    }
    label.name = name;
    label.style = Map.of("color", c.str("color"));
    myServer.save("discussions", myState);
    return label;
  }

  /** The authors of the lines (from startOffset to endOffset, line numbers as the plug-in sends them) at the revision, through git blame. */
  public List<String> loadFileFragmentCommitters(Call c) {
    int start = c.<Integer>get("startOffset", int.class) + 1, end = c.<Integer>get("endOffset", int.class) + 1;
    String out = Git.run(myServer.repo(c.str("projectId")), "blame", "--porcelain", "-L", start + "," + end, c.str("revisionId"), "--",
                         c.str("fileId").substring(1));
    Set<String> authors = new LinkedHashSet<>();
    for (String line : out.split("\n")) if (line.startsWith("author ")) authors.add(Users.id(line.substring(7)));
    return new ArrayList<>(authors);
  }

  /** The range in the file at revision from, moved to the file at revision to. */
  private static TextRange move(File repo, String from, String to, String path, TextRange range) {
    String diff = Git.run(repo, "diff", "-U0", from, to, "--", path);
    if (diff.isEmpty()) return range;
    String a = Git.run(repo, "show", from + ":" + path), b = Git.run(repo, "show", to + ":" + path);
    int start = move(diff, a, b, range.getStartOffset());
    return new TextRange(start, Math.max(start, move(diff, a, b, range.getEndOffset())));
  }

  /** Lines after changed lines shift by the lines added and removed before them; a changed line goes to the start of its change. */
  private static int move(String diff, String a, String b, int offset) {
    int line = (int)a.substring(0, offset).chars().filter(ch -> ch == '\n').count(), column = offset - lineStart(a, line), to = line;
    Matcher m = HUNK.matcher(diff);
    while (m.find()) {
      int oldCount = m.group(2) == null ? 1 : Integer.parseInt(m.group(2)), newCount = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
      int oldStart = Integer.parseInt(m.group(1)) - (oldCount == 0 ? 0 : 1), newStart = Integer.parseInt(m.group(3)) - (newCount == 0 ? 0 : 1);
      if (line < oldStart) break;
      if (line < oldStart + oldCount) {
        to = newStart;
        column = 0;
        break;
      }
      to = line + newStart + newCount - oldStart - oldCount;
    }
    int lineStart = lineStart(b, to), lineEnd = b.indexOf('\n', lineStart);
    return Math.min(lineStart + column, lineEnd < 0 ? b.length() : lineEnd);
  }

  private static int lineStart(String s, int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      int n = s.indexOf('\n', offset);
      if (n < 0) return s.length();
      offset = n + 1;
    }
    return offset;
  }
}
