// Stand-in client library of the review server: query assist for a query, as the server sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class QueryAssistDataImpl extends QueryAssistData {
  List<QueryAssistSuggestion> suggestions;
  List<QueryAssistStyleRange> styleRanges;

  @Override
  public List<QueryAssistSuggestion> getSuggestions() { return suggestions; }

  @Override
  public List<QueryAssistStyleRange> getStyleRanges() { return styleRanges; }
}
