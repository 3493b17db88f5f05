/*
 * Finds issue-tracker references in comment text and renders them as links, either as HTML anchors
 * or as clickable fragments in a colored text container. findIssueLinks gathers patterns from the
 * connector's server-side project patterns and from the IDE issue navigation settings.
 * collectLinksByPatterns then runs every pattern over the text, skips matches glued to a preceding
 * letter or digit, and sorts the rest by start offset, while addMatch drops matches nested inside
 * others. The formatting methods walk that sorted list, copying the gap text before each match and
 * then wrapping the match itself.
 */
package com.jetbrains.upsource.idea.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.IssueNavigationConfiguration;
import com.intellij.openapi.vcs.IssueNavigationLink;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.Consumer;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.upsource.idea.client.ExternalLinkMatch;
import com.jetbrains.upsource.idea.client.ExternalLinkPattern;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class IssueTrackerLinksUtil {
    /**
     * Negative lookahead, which is intended to prevent match entries of {@link IssueNavigationLink#getIssueRegexp()}
     * in already formatted links and interrupted tags. It checks that after found match (without less-then sign)
     * string ends up before anchor closing tag (to prevent match at {@code href="http://example.com/PR-3"</a>})
     * or less-then sign (prevents match at current broken tag).
     */
    public static final String LOOK_AHEAD = "(?![^<]*>|[^<]*</a>)";

    private IssueTrackerLinksUtil() {
    }

    @NotNull
    public static String formatPlainTextWithIssueLinks(@NotNull UpsourceConnector connector,
                                                       @NotNull Project project,
                                                       @NotNull String text,
                                                       @NotNull Consumer<Throwable> errorConsumer) {
        // The plain text is escaped before links are searched, so its own angle brackets and
        // ampersands cannot pass as markup and the match offsets refer to the escaped string;
        // newlines become breaks only after the anchors are built.
        return formatHtmlWithIssueLinks(connector, project, XmlStringUtil.escapeString(text, false), errorConsumer).replace("\n", "<br>");
    }

    @NotNull
    public static String formatPlainTextWithIssueLinks(@NotNull String text, @NotNull List<ExternalLinkMatch> matches) {
        // Here the match offsets point into the raw text, so escaping is done piece by piece: the
        // target URL and the text pieces are escaped separately, with different escape flags.
        return formatHtmlWithIssueLinks(text, matches, url -> XmlStringUtil.escapeString(url, true), t -> XmlStringUtil.escapeString(t, false)).
                replace("\n", "<br>");
    }

    @NotNull
    public static String formatHtmlWithIssueLinks(@NotNull UpsourceConnector connector,
                                                  @NotNull Project project,
                                                  @NotNull String text,
                                                  @NotNull Consumer<Throwable> errorConsumer) {
        // The text is already HTML, so identity functions leave every piece untouched; LOOK_AHEAD
        // keeps the patterns from matching inside existing tags or anchors.
        return formatHtmlWithIssueLinks(text, findIssueLinks(connector, project, text, errorConsumer), Function.identity(), Function.identity());
    }

    @NotNull
    private static String formatHtmlWithIssueLinks(@NotNull String text,
                                                   @NotNull List<ExternalLinkMatch> matches,
                                                   @NotNull Function<String, String> escapeUrl,
                                                   @NotNull Function<String, String> escapeText) {
        StringBuilder builder = new StringBuilder();
        int offset = 0;
        for (ExternalLinkMatch match : matches) {
            TextRange range = match.getTextRange();
            // Each match adds its gap text followed by an anchor, e.g. text "see PR-3 now" with
            // match [4,8) and URL u gives "see <a href="u">PR-3</a> now".
            builder.append(escapeText.apply(text.substring(offset, range.getStartOffset()))).
                    append("<a href=\"").append(escapeUrl.apply(match.getTargetUrl())).append("\">").
                    append(escapeText.apply(range.substring(text))).
                    append("</a>");
            // Matches must be ascending and disjoint: a match starting before offset would make
            // the next substring call throw.
            offset = range.getEndOffset();
        }
        builder.append(escapeText.apply(text.substring(offset)));
        return builder.toString();
    }


    /**
     * Appends text with correct formatting
     *
     * @param container coloredText
     * @param text       text of the comment
     * @param linkMatches found links in the given text
     * @param lengthLimit limit of output
     */
    @SuppressWarnings("deprecation")
    public static void appendTextWithLinks(@NotNull ColoredTextContainer container,
                                           @NotNull String text,
                                           @NotNull List<ExternalLinkMatch> linkMatches,
                                           int lengthLimit) {
        // A negative limit appends nothing, not even the ellipsis; a limit of 0 with non-empty
        // text gives just "...".
        if (lengthLimit < 0) return;

        int offset = 0;
        boolean limitExceed = false;
        final SimpleTextAttributes baseStyle = SimpleTextAttributes.REGULAR_ATTRIBUTES;
        // Link text is never cut: a link that starts before the limit is appended whole, even if
        // it runs past it. Example: limit 10, text "abc PR-123456 end", match [4,13) appends "abc
        // " and then the whole link; the tail then starts at 13, which is at or beyond 10, so
        // "..." follows.
        final SimpleTextAttributes linkAttributes = getLinkAttributes(baseStyle);
        for (ExternalLinkMatch match : linkMatches) {
            limitExceed = offset >= lengthLimit;
            if (limitExceed) {
                break;
            }
            TextRange textRange = match.getTextRange();
            int rangeStartOffset = textRange.getStartOffset();

            // When the next link starts at or after the limit, the gap before it is cut at the
            // limit and the link is skipped.
            limitExceed = rangeStartOffset >= lengthLimit;
            if (rangeStartOffset > offset) {
                final int endIndex = limitExceed ? lengthLimit : rangeStartOffset;
                String piece = text.substring(offset, endIndex);
                container.append(piece, baseStyle);
            }

            if (limitExceed) {
                break;
            }

            final String piece = textRange.substring(text);
            container.append(piece, linkAttributes, new SimpleColoredComponent.BrowserLauncherTag(match.getTargetUrl()));
            offset = textRange.getEndOffset();
        }

        // The tail after the last link is appended only if no earlier step hit the limit, and it
        // is cut at lengthLimit when the text is longer.
        if (!limitExceed) {
            final int textLength = text.length();
            if (offset < textLength) {
                limitExceed = offset >= lengthLimit;
                if (!limitExceed) {
                    limitExceed = textLength > lengthLimit;
                    String piece;
                    if (limitExceed) {
                        piece = text.substring(offset, lengthLimit);
                    } else {
                        piece = text.substring(offset);
                    }
                    container.append(piece, baseStyle);
                }
            }
        }

        if (limitExceed) {
            container.append("...", baseStyle);
        }
    }

    /**
     * Returns links from external issue trackers found in text of a comment
     *
     * @param text text of the comment
     * @return found links
     */
    @NotNull
    public static List<ExternalLinkMatch> findIssueLinks(@NotNull UpsourceConnector connector,
                                                         @NotNull Project project,
                                                         @NotNull String text,
                                                         @NotNull Consumer<Throwable> errorConsumer) {
        // Server patterns go in first and IDE patterns after them; for identical ranges addMatch
        // keeps the later one, so an IDE link replaces a server link on the same text.
        List<ExternalLinkPattern> patterns = new ArrayList<>();

        UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
        String projectId = settings == null ? null : settings.getProjectId();
        // Without a configured project id only the IDE patterns are used.
        if (projectId != null && !projectId.isEmpty()) {
            patterns.addAll(connector.loadExternalLinkPatterns(projectId, errorConsumer));
        }
        // The check comes after the server patterns load, so a project disposed meanwhile yields
        // no links and its configuration is not read.
        if (project.isDisposed()) return Collections.emptyList();
        List<IssueNavigationLink> links = IssueNavigationConfiguration.getInstance(project).getLinks();
        for (IssueNavigationLink link : links) {
            // LOOK_AHEAD rejects a match followed by non-'<' characters and then '>' or "</a>", so
            // for example PR-3 inside href=".../PR-3"> is not matched again.
            final Pattern pattern = Pattern.compile(link.getIssueRegexp() + LOOK_AHEAD);
            // The link regexp is used as a replaceFirst replacement, so group references such as
            // $1 are filled from the match.
            final String urlReplacement = link.getLinkRegexp();

            // Wrapping the IDE links as ExternalLinkPattern lets both sources go through the same
            // collection path.
            patterns.add(new ExternalLinkPattern() {
                @Override
                @NotNull
                public String getUrlReplacement() {
                    return urlReplacement;
                }

                @Override
                @NotNull
                public Pattern getPattern() {
                    return pattern;
                }
            });
        }

        return collectLinksByPatterns(patterns, text);
    }

    /**
     * Finds all pieces of given text which matches given patterns and returns result as a array of {@link ExternalLinkMatch}.
     *
     * @param patterns list of {@link ExternalLinkPattern}
     * @param text     text for searching
     * @return List of {@link ExternalLinkMatch}
     */
    @NotNull
    private static List<ExternalLinkMatch> collectLinksByPatterns(@NotNull List<ExternalLinkPattern> patterns,
                                                                  @NotNull String text) {
        if (patterns.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExternalLinkMatch> result = new ArrayList<>();
        for (ExternalLinkPattern externalLinkPattern : patterns) {
            Pattern pattern = externalLinkPattern.getPattern();
            // Patterns that report no regex are skipped.
            if (pattern == null) {
                continue;
            }
            int currentMatchingIndex = 0;
            while (true) {
                // find(int) resets the matcher and searches from the given index, so each round
                // resumes right after the previous match.
                final Matcher matcher = pattern.matcher(text);
                boolean found = matcher.find(currentMatchingIndex);
                if (!found) {
                    break;
                }
                int from = matcher.start(), to = matcher.end();
                // The index moves forward before the letter check, so a rejected match still
                // advances the search.
                currentMatchingIndex = to;
                // A match directly after a letter or digit is ignored, e.g. "XPR-3" does not link
                // "PR-3".
                if (from > 0 && Character.isLetterOrDigit(text.charAt(from - 1))) {
                    continue;
                }
                // The URL comes from running the pattern again on the matched text alone, e.g.
                // replacement "issue/$1" with group 1 "PR-3" gives "issue/PR-3".
                String targetUrl = pattern.matcher(matcher.group(0)).replaceFirst(externalLinkPattern.getUrlReplacement());
                addMatch(result, targetUrl, new TextRange(from, to));
            }
        }
        // Matches are appended pattern by pattern, so they are sorted by start to give the order
        // the formatters need.
        result.sort(Comparator.comparingInt(match -> match.getTextRange().getStartOffset()));
        return result;
    }

    /**
     * Adds a pair of matching text range and URL to the specified list. It handles possible overlapping of the given text
     * ranges and handles overlapping correctly.
     *
     * @param result    output list of matches
     * @param targetUrl target URL
     * @param range given text range
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    private static void addMatch(List<ExternalLinkMatch> result, String targetUrl, TextRange range) {
        Iterator<ExternalLinkMatch> it = result.iterator();
        while (it.hasNext()) {
            ExternalLinkMatch oldMatch = it.next();
            // A new range that covers an older one replaces it, and equal ranges count as
            // covering, so the newer match wins; a new range inside an older one is dropped;
            // ranges that only partly overlap are both kept.
            if (range.contains(oldMatch.getTextRange())) {
                it.remove();
            } else if (oldMatch.getTextRange().contains(range)) {
                return;
            }
        }
        result.add(new ExternalLinkMatch(targetUrl, range));
    }

    /**
     * Derives hyperlink attributes (which used to display issue matches) from base text attributes.
     *
     * @param baseStyle base text attributes
     * @return link text attributes
     */
    @NotNull
    private static SimpleTextAttributes getLinkAttributes(@NotNull SimpleTextAttributes baseStyle) {
        // Alpha comes from the base foreground, or 255 when it has none; the RGB comes from
        // JBColor.blue, and the style bits are taken from REGULAR_ATTRIBUTES plus underline, not
        // from baseStyle.
        Color color = baseStyle.getFgColor();
        int alpha = color != null ? color.getAlpha() : 255;
        final Color resultColor = new Color(JBColor.blue.getRed(), JBColor.blue.getGreen(), JBColor.blue.getBlue(), alpha);
        return new SimpleTextAttributes(SimpleTextAttributes.REGULAR_ATTRIBUTES.getStyle() | SimpleTextAttributes.STYLE_UNDERLINE, resultColor);
    }
}
