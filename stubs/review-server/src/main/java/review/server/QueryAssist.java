// Stand-in review server: query assist for the review search: completion of fields and values, and the styles of a query's parts.
package review.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The query language of the review search (see Reviews.matches): "field: value" terms, free text, joined by spaces or "and". */
public final class QueryAssist {
  private static final Map<String, String> FIELDS = new LinkedHashMap<>();
  static {
    for (String[] field : new String[][]{{"state", "review state"}, {"author", "review author"}, {"reviewer", "review reviewer"},
      {"watcher", "review watcher"}, {"mention", "mentioned in the title"}}) FIELDS.put(field[0], field[1]);
  }
  private static final Pattern TERM = Pattern.compile("(\\w+):\\s*(\\S*)|(\\S+)");
  private final ReviewServer myServer;

  /** Sent as the client's QueryAssistDataImpl. */
  static final class Data {
    List<Suggestion> suggestions = new ArrayList<>();
    List<Style> styleRanges = new ArrayList<>();
  }

  /** Sent as the client's QueryAssistSuggestionImpl: value replaces completionStart..completionEnd, the caret goes to caret. */
  record Suggestion(int caret, int completionStart, int completionEnd, int matchingStart, int matchingEnd, String value, String group,
                    String description, String prefix, String suffix) { }

  /** Sent as the client's QueryAssistStyleRangeImpl: style is "field", "value", "keyword", "text" or "error". */
  record Style(int start, int length, String style) { }

  QueryAssist(ReviewServer server) { myServer = server; }

  /** Reviews only; other contexts get their text styled plain and no suggestions. */
  public Data computeQueryAssistData(Call c) {
    String query = c.str("query"), context = c.str("context");
    int caret = c.get("caret", int.class);
    Data data = new Data();
    boolean reviews = "REVIEWS".equals(context);
    for (Matcher m = TERM.matcher(query); m.find(); ) {
      if (m.group(3) != null) {
        data.styleRanges.add(new Style(m.start(), m.end() - m.start(), reviews && m.group().equals("and") ? "keyword" : "text"));
        continue;
      }
      boolean known = FIELDS.containsKey(m.group(1));
      data.styleRanges.add(new Style(m.start(), m.start(2) - m.start(), reviews && known ? "field" : reviews ? "error" : "text"));
      if (!m.group(2).isEmpty()) data.styleRanges.add(new Style(m.start(2), m.end(2) - m.start(2), reviews && known ? "value" : "text"));
    }
    if (!reviews) return data;
    int start = caret, end = caret;
    while (start > 0 && !Character.isWhitespace(query.charAt(start - 1)) && query.charAt(start - 1) != ':') start--;
    while (end < query.length() && !Character.isWhitespace(query.charAt(end))) end++;
    String typed = query.substring(start, caret).toLowerCase();
    Matcher field = Pattern.compile("(\\w+):\\s*$").matcher(query.substring(0, start));
    if (field.find()) {
      for (String value : values(field.group(1), myServer.myUser)) {
        if (value.toLowerCase().startsWith(typed)) {
          data.suggestions.add(new Suggestion(start + value.length() + 1, start, end, 0, typed.length(), value, "Values", field.group(1), "", " "));
        }
      }
      return data;
    }
    for (Map.Entry<String, String> name : FIELDS.entrySet()) {
      if (!name.getKey().startsWith(typed)) continue;
      data.suggestions.add(new Suggestion(start + name.getKey().length() + 2, start, end, 0, typed.length(), name.getKey() + ":", "Fields", name.getValue(), "", " "));
    }
    if (!query.substring(0, start).isBlank() && "and".startsWith(typed)) {
      data.suggestions.add(new Suggestion(start + 4, start, end, 0, typed.length(), "and", "Keywords", "both terms", "", " "));
    }
    return data;
  }

  /** A field's values: the states, or "me" and the names of the users of the project's reviews. */
  private Set<String> values(String field, String user) {
    Set<String> values = new LinkedHashSet<>();
    if (field.equals("state")) return new LinkedHashSet<>(List.of("open", "closed"));
    if (!FIELDS.containsKey(field)) return values;
    values.add("me");
    values.add(user);
    Map<String, String> names = myServer.myUsers.names();
    for (String projectId : myServer.myRepos.keySet()) {
      for (Reviews.Review r : myServer.domain(Reviews.class).reviews(projectId)) r.participants.forEach(p -> values.add(names.getOrDefault(p.userId, p.userId)));
    }
    return values;
  }
}
