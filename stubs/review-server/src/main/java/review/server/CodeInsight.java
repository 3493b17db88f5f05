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
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inspections: TODO comments, trailing whitespace and the file issues pushed to ~inspections for the revision (their line's range, the first
 * line's for line 0; INFO and MINOR as weak warnings, the rest as warnings). References: each use of a name goes to the file of the revision named after it (Util:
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
    // Tokens come from one regular expression alone, so only line comments, double-quoted strings
    // on one line and words of a fixed keyword list get markup; block comments, character literals
    // and numbers get none in this stub, unlike a code-insight server that highlights from a
    // parsed syntax tree of the language.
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
    File pushed = new File(myServer.myDataDir, "inspections/" + projectId + "/" + revisionId + ".xml");
    NodeList issues = pushed.isFile() ? parse(pushed).getElementsByTagName("issue") : null;
    String[] lines = text.split("\n", -1);
    for (int i = 0; issues != null && i < issues.getLength(); i++) {
      Element issue = (Element)issues.item(i);
      int line = Math.max(1, Integer.parseInt(child(issue, "line")));
      if (!fileId.equals(child(issue, "file")) || line > lines.length) continue;
      int start = 0;
      for (int l = 1; l < line; l++) start += lines[l - 1].length() + 1;
      String severity = Set.of("INFO", "MINOR").contains(child(issue, "severity")) ? "WEAK_WARNING" : "WARNING";
      data.inspections.add(new Inspection(start, start + lines[line - 1].length(), child(issue, "message"), "WARNING_ATTRIBUTES", severity));
    }
    Map<String, String> files = files(repo, revisionId);
    // References here go by bare name: each identifier that matches a file name of the revision
    // points at the first occurrence of that name in the file, and any other identifier points at
    // its own first use, with no scopes, imports or types involved, unlike a language-aware server
    // that resolves each reference through the code model.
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

  /** The code-quality server's file issues pushed for the revision, kept as they came. */
  private static Document parse(File file) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  private static String child(Element element, String name) { return element.getElementsByTagName(name).item(0).getTextContent(); }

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
