// Stand-in client library of the review server: a completion of a query, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class QueryAssistSuggestionImpl extends QueryAssistSuggestion {
  int caret;
  int completionStart;
  int completionEnd;
  int matchingStart;
  int matchingEnd;
  String value;
  String group;
  String description;
  String prefix;
  String suffix;

  @Override
  public int getCaret() { return caret; }

  @Override
  public int getCompletionStart() { return completionStart; }

  @Override
  public int getCompletionEnd() { return completionEnd; }

  @Override
  public int getMatchingStart() { return matchingStart; }

  @Override
  public int getMatchingEnd() { return matchingEnd; }

  @Override
  public String getValue() { return value; }

  @Override
  public String getGroup() { return group; }

  @Override
  public String getDescription() { return description; }

  @Override
  public String getPrefix() { return prefix; }

  @Override
  public String getSuffix() { return suffix; }
}
