// Stand-in review server: revisions, their changes, branches and file content, read from the Git repositories.
package review.server;

import com.google.gson.reflect.TypeToken;
import com.jetbrains.upsource.idea.client.CommitData;
import com.jetbrains.upsource.idea.client.RevisionDiffType;
import com.jetbrains.upsource.idea.client.UpsourceRevisionState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A revision id is the commit's full hash and a file id is "/" + its path in the repository; every revision is indexed at once. */
public final class Revisions {
  private final ReviewServer myServer;
  private final Map<String, String> myHeads = new HashMap<>();

  /** Sent as the client's RevisionDescriptorImpl. */
  static final class Revision {
    String id;
    long date;
    UpsourceRevisionState state = UpsourceRevisionState.INDEXED;
    String authorId;
    String commitMessage;
    /** The branches holding it; only loadRevisionInfo fills them. */
    List<String> branches;
  }

  /** Sent as the plug-in's RevisionDescriptorAndProjectId. */
  static final class Found {
    String myProjectId;
    Revision myRevisionDescriptor;
  }

  /** Sent as the client's RevisionChangeDescriptorImpl. */
  static final class Change {
    String oldFile;
    String newFile;
    RevisionDiffType diffType;
  }

  Revisions(ReviewServer server) {
    myServer = server;
    for (String projectId : server.myRepos.keySet()) myHeads.put(projectId, heads(projectId));
    server.myTimer.scheduleWithFixedDelay(this::watchHeads, 1, 1, TimeUnit.SECONDS);
  }

  /** New commits on a branch are posted as "newRevisions" (once) and "revisionIndexed" (key: revision id) events. */
  private void watchHeads() {
    for (String projectId : myServer.myRepos.keySet()) {
      try {
        String heads = heads(projectId), old = myHeads.put(projectId, heads);
        if (heads.equals(old)) continue;
        List<String> args = new ArrayList<>(List.of("rev-list"));
        args.addAll(Arrays.asList(heads.split("\n")));
        args.add("--not");
        args.addAll(Arrays.asList(old.split("\n")));
        String added = Git.run(myServer.repo(projectId), args.stream().filter(s -> !s.isEmpty()).toArray(String[]::new)).trim();
        for (String id : added.isEmpty() ? new String[0] : added.split("\n")) myServer.myEvents.add("revisionIndexed", projectId, id, null);
        myServer.myEvents.add("newRevisions", projectId, null, null);
      }
      catch (RpcError ignored) {
        // the repository is being changed or is gone; the next round looks again
      }
    }
  }

  private String heads(String projectId) {
    return Git.run(myServer.repo(projectId), "for-each-ref", "--format=%(objectname)", "refs/heads");
  }

  static List<Revision> revisions(File repo, List<String> ids) {
    List<Revision> result = new ArrayList<>();
    if (ids.isEmpty()) return result;
    List<String> args = new ArrayList<>(List.of("show", "-s", "--format=%H%x00%at%x00%an%x00%B%x1e"));
    args.addAll(ids);
    for (String record : Git.run(repo, args.toArray(new String[0])).split("\u001e")) {
      String[] fields = record.strip().split("\u0000", 4);
      if (fields.length < 4) continue;
      Revision r = new Revision();
      r.id = fields[0];
      r.date = Long.parseLong(fields[1]) * 1000;
      r.authorId = Users.id(fields[2]);
      r.commitMessage = fields[3].strip();
      result.add(r);
    }
    return result;
  }

  public Map<String, List<Found>> findCommits(Call c) {
    Map<String, List<Found>> result = new LinkedHashMap<>();
    List<CommitData> commits = c.get("commits", new TypeToken<List<CommitData>>() {}.getType());
    for (String projectId : myServer.myRepos.keySet()) {
      StringBuilder input = new StringBuilder();
      for (CommitData commit : commits) {
        if (commit.getProjectId() == null || commit.getProjectId().equals(projectId)) input.append(commit.getCommitId()).append("^{commit}\n");
      }
      if (input.length() == 0) continue;
      List<String> ids = new ArrayList<>();
      for (String line : Git.runWithInput(myServer.repo(projectId), input.toString(), "cat-file", "--batch-check").split("\n")) {
        if (line.endsWith(" missing") || line.endsWith(" ambiguous") || line.isEmpty()) continue;
        ids.add(line.substring(0, line.indexOf(' ')));
      }
      for (Revision r : revisions(myServer.repo(projectId), ids)) {
        Found found = new Found();
        found.myProjectId = projectId;
        found.myRevisionDescriptor = r;
        result.computeIfAbsent(r.id, k -> new ArrayList<>()).add(found);
      }
    }
    return result;
  }

  public Revision loadRevisionInfo(Call c) {
    List<Revision> list = revisions(myServer.repo(c.str("projectId")), List.of(c.str("revisionId")));
    if (!list.isEmpty()) list.get(0).branches = loadRevisionBranches(c);
    return list.isEmpty() ? null : list.get(0);
  }

  public Revision loadHeadRevision(Call c) {
    return revisions(myServer.repo(c.str("projectId")), List.of("HEAD")).get(0);
  }

  public List<Change> loadRevisionChanges(Call c) {
    int limit = c.get("limit", int.class);
    List<Change> result = new ArrayList<>();
    String out = Git.run(myServer.repo(c.str("projectId")), "diff-tree", "--root", "--no-commit-id", "-r", "--name-status", "--no-renames",
                         c.str("revisionId"));
    for (String line : out.split("\n")) {
      if (line.isEmpty() || limit > 0 && result.size() >= limit) continue;
      Change change = new Change();
      // a removal names the removed file as newFile, as the plug-in's project detection expects
      change.newFile = "/" + line.substring(line.indexOf('\t') + 1);
      change.diffType = line.charAt(0) == 'A' ? RevisionDiffType.ADDED : line.charAt(0) == 'D' ? RevisionDiffType.REMOVED : RevisionDiffType.MODIFIED;
      if (change.diffType == RevisionDiffType.MODIFIED) change.oldFile = change.newFile;
      result.add(change);
    }
    return result;
  }

  public List<String> loadRevisionBranches(Call c) {
    String out = Git.run(myServer.repo(c.str("projectId")), "branch", "--format=%(refname:short)", "--contains", c.str("revisionId"));
    return out.isBlank() ? List.of() : List.of(out.strip().split("\n"));
  }

  public String loadFileContent(Call c) {
    return Git.run(myServer.repo(c.str("projectId")), "show", c.str("revisionId") + ":" + c.str("fileId").substring(1));
  }
}
