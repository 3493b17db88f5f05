// Stand-in review server: plain code insight for a file at a revision: keyword and comment markup, simple inspections, references by name.
package review.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inspections: TODO comments and trailing whitespace. References: each use of a name goes to the file of the revision named after it (Util:
 * src/Util.java), else a later use goes to the first use in the file (its declaration).
 */
public final class CodeInsight {
  private static final Set<String> KEYWORDS = Set.of("abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "continue", "default",
    "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "if", "implements", "import", "instanceof", "int", "interface",
    "long", "new", "null", "package", "private", "protected", "public", "return", "short", "static", "super", "switch", "this", "throw", "throws",
    "true", "false", "try", "void", "while", "var", "val", "fun");
  private static final Pattern TOKEN = Pattern.compile("//.*|\"(?:[^\"\\\\\\n]|\\\\.)*\"|[A-Za-z_][A-Za-z_0-9]*");
  private static final Pattern TODO = Pattern.compile("\\bTODO\\b.*");
  private static final Pattern TRAILING = Pattern.compile("[ \\t]+$", Pattern.MULTILINE);
  private final ReviewServer myServer;

  /** Sent as the client's UpsourcePsiDataImpl. */
  static final class PsiData {
    List<Markup> markup = new ArrayList<>();
    List<Inspection> inspections = new ArrayList<>();
    References references = new References();
  }

  /** Sent as the client's UpsourceTextMarkupImpl: style is "keyword", "string" or "comment". */
  record Markup(int start, int end, String style) { }

  /** Sent as the client's UpsourceInspectionReportImpl. */
  record Inspection(int start, int end, String message, String attributesKeyName, String severity) { }

  /** Sent as the client's UpsourceCodeReferenceModelImpl. */
  static final class References {
    List<Target> targets = new ArrayList<>();
  }

  /** Sent as the client's RemotePsiTargetImpl. */
  record Target(int referenceStartOffset, int referenceEndOffset, int startOffset, int endOffset, String projectId, String fileId, String revisionId) { }

  CodeInsight(ReviewServer server) { myServer = server; }

  public PsiData loadFilePsi(Call c) {
    String projectId = c.str("projectId"), revisionId = c.str("revisionId"), fileId = c.str("fileId");
    File repo = myServer.repo(projectId);
    String text = Git.run(repo, "show", revisionId + ":" + fileId.substring(1));
    PsiData data = new PsiData();
    Map<String, List<Integer>> uses = new LinkedHashMap<>();
    for (Matcher m = TOKEN.matcher(text); m.find(); ) {
      String token = m.group();
      if (token.startsWith("//") || token.startsWith("\"")) {
        data.markup.add(new Markup(m.start(), m.end(), token.startsWith("//") ? "comment" : "string"));
        Matcher todo = TODO.matcher(token);
        if (todo.find()) {
          data.inspections.add(new Inspection(m.start() + todo.start(), m.end(), "TODO comment: " + todo.group().trim(), "WARNING_ATTRIBUTES", "WEAK_WARNING"));
        }
      }
      else if (KEYWORDS.contains(token)) data.markup.add(new Markup(m.start(), m.end(), "keyword"));
      else uses.computeIfAbsent(token, t -> new ArrayList<>()).add(m.start());
    }
    for (Matcher m = TRAILING.matcher(text); m.find(); ) {
      data.inspections.add(new Inspection(m.start(), m.end(), "Trailing whitespace", "WARNING_ATTRIBUTES", "WARNING"));
    }
    Map<String, String> files = files(repo, revisionId);
    uses.forEach((name, starts) -> {
      String other = files.get(name);
      String otherText = other == null || other.equals(fileId) ? null : Git.run(repo, "show", revisionId + ":" + other.substring(1));
      int at = otherText != null ? Math.max(0, otherText.indexOf(name)) : starts.get(0);
      for (int start : otherText != null ? starts : starts.subList(1, starts.size())) {
        data.references.targets.add(new Target(start, start + name.length(), at, at + name.length(), projectId, otherText != null ? other : fileId, revisionId));
      }
    });
    return data;
  }

  /** File ids of the revision by their name without extension. */
  private static Map<String, String> files(File repo, String revisionId) {
    Map<String, String> files = new HashMap<>();
    for (String path : Git.run(repo, "ls-tree", "-r", "--name-only", revisionId).split("\n")) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      if (name.indexOf('.') > 0) files.putIfAbsent(name.substring(0, name.indexOf('.')), "/" + path);
    }
    return files;
  }
}
