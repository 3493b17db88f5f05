// Stand-in review server: finds the revisions a Java stack trace fits, through git, and places its frames in a revision.
package review.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A frame "at pkg.Outer$Inner.method(File.java:12)" fits a revision with a file pkg/File.java mentioning Outer, with a non-blank line 12. */
public final class Stacktraces {
  private static final Pattern FRAME = Pattern.compile("\\bat\\s+([\\w$.]+)\\.[\\w$<>]+\\(([^():]+):(\\d+)\\)\\s*$");
  /** The newest commits of all branches that are tried. */
  private static final int MAX_REVISIONS = 50;
  private final ReviewServer myServer;

  /** Sent as the client's StacktraceInContextOfRevisionImpl: per line of the stack trace, null where no frame fits. */
  static final class InRevision {
    List<String> fullPaths = new ArrayList<>();
    List<String> vcsCommitIds = new ArrayList<>();
  }

  /** A frame: the path its file must end with, the class's outer simple name and the line. */
  record Frame(String path, String className, int line) {
    static Frame parse(String text) {
      Matcher m = FRAME.matcher(text);
      if (!m.find()) return null;
      String type = m.group(1);
      int dot = type.lastIndexOf('.');
      return new Frame((dot < 0 ? "" : type.substring(0, dot + 1).replace('.', '/')) + m.group(2), type.substring(dot + 1).split("\\$")[0],
                       Integer.parseInt(m.group(3)));
    }
  }

  Stacktraces(ReviewServer server) { myServer = server; }

  /** The revisions with the most fitting frames, newest first and one for each state of the frames' files; none when no frame fits anywhere. */
  public List<Revisions.Revision> findRevisionsForStacktrace(Call c) {
    File repo = myServer.repo(c.str("projectId"));
    List<Frame> frames = frames(c.str("stacktrace"));
    List<String> best = new ArrayList<>();
    int bestScore = 0;
    Map<String, String[]> cache = new HashMap<>();
    Set<String> states = new HashSet<>();
    if (!frames.isEmpty()) {
      for (String revision : Git.run(repo, "rev-list", "--all", "--max-count=" + MAX_REVISIONS).split("\n")) {
        if (revision.isEmpty()) continue;
        Map<Frame, String[]> placed = place(repo, revision, frames, cache);
        int score = 0;
        StringBuilder state = new StringBuilder();
        for (String[] file : placed.values()) if (file != null) state.append(file[1]).append(score++);
        if (score > bestScore) {
          best.clear();
          states.clear();
        }
        if (score >= bestScore && score > 0 && states.add(state.toString())) best.add(revision);
        bestScore = Math.max(score, bestScore);
      }
    }
    return Revisions.revisions(repo, best);
  }

  public InRevision getStacktraceInContextOfRevision(Call c) {
    File repo = myServer.repo(c.str("projectId"));
    String revision = c.str("revisionId");
    InRevision result = new InRevision();
    List<Frame> frames = new ArrayList<>();
    String[] lines = c.str("stacktrace").split("\r\n|\r|\n", -1);
    for (String line : lines) frames.add(Frame.parse(line));
    Map<Frame, String[]> files = place(repo, revision, frames, new HashMap<>());
    for (Frame frame : frames) {
      String path = frame == null || files.get(frame) == null ? null : files.get(frame)[0];
      result.fullPaths.add(path == null ? null : "/" + path);
      result.vcsCommitIds.add(path == null ? null : revision);
    }
    return result;
  }

  private static List<Frame> frames(String stacktrace) {
    List<Frame> frames = new ArrayList<>();
    for (String line : stacktrace.split("\r\n|\r|\n")) {
      Frame frame = Frame.parse(line);
      if (frame != null) frames.add(frame);
    }
    return frames;
  }

  /** Each frame's file in the revision where it fits ({path in the repository, blob id}), else null; file contents are kept by blob in the cache. */
  private static Map<Frame, String[]> place(File repo, String revision, List<Frame> frames, Map<String, String[]> cache) {
    Map<Frame, String[]> result = new LinkedHashMap<>();
    Map<String, String> blobs = new HashMap<>();
    for (String entry : Git.run(repo, "ls-tree", "-r", revision).split("\n")) {
      int tab = entry.indexOf('\t');
      if (tab > 0) blobs.put(entry.substring(tab + 1), entry.substring(entry.indexOf(' ', entry.indexOf(' ') + 1) + 1, tab));
    }
    for (Frame frame : frames) {
      if (frame == null || result.containsKey(frame)) continue;
      String file = null;
      for (String path : blobs.keySet()) if (path.equals(frame.path) || path.endsWith("/" + frame.path)) file = path;
      String[] lines = file == null ? null : cache.computeIfAbsent(blobs.get(file), blob -> Git.run(repo, "cat-file", "blob", blob).split("\n", -1));
      boolean fits = lines != null && frame.line <= lines.length && !lines[frame.line - 1].isBlank() && String.join("\n", lines).contains(frame.className);
      result.put(frame, fits ? new String[]{file, blobs.get(file)} : null);
    }
    return result;
  }
}
