/*
 * Query completion result: the suggestions to offer and the style ranges to apply to the query
 * text.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class QueryAssistData {
    @NotNull
    public abstract List<QueryAssistSuggestion> getSuggestions();

    @NotNull
    public abstract List<QueryAssistStyleRange> getStyleRanges();
}
