/*
 * Abstract renderer from an input string to output text, where forWeb selects the target.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

@Deprecated
public abstract class MarkdownRenderer {
    @NotNull
    public abstract String render(@NotNull String s, boolean forWeb);
}
