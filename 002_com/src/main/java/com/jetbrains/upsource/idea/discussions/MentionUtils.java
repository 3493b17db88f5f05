/*
 * Converts comment text between "@Name" mentions and the stored form "@{id,Name}". encode rewrites
 * every "@Name" for the given mentions. decode gathers distinct mentions from the stored form and
 * turns each into "@Name", optionally wrapped in marker strings that DECODED_MENTION_PATTERN finds
 * again.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MentionUtils {
  private static final String MENTION_MARKER = "MMMMENTIONNNN";
  public static final Pattern DECODED_MENTION_PATTERN = Pattern.compile(MENTION_MARKER + "(.*?)" + MENTION_MARKER);
  private static final Pattern MENTION_PATTERN = Pattern.compile("@\\{([A-Fa-f0-9\\-]+),(.*?)}");
  private static final String MENTION_REPLACEMENT = "@$2";
  private static final String MENTION_REPLACEMENT_WITH_MARKER = MENTION_MARKER + "@$2" + MENTION_MARKER;

  @NotNull
  public static String encode(@NotNull String commentText, @NotNull List<Mention> mentions) {
    if (mentions.isEmpty()) return commentText;
    List<Mention> sorted = new ArrayList<>(mentions);
    // Longer names go first so a name that is a prefix of another does not take over its mentions.
    sorted.sort((a, b) -> b.getName().length() - a.getName().length());
    for (Mention mention : sorted) {
      commentText = commentText.replace("@" + mention.getName(), "@{" + mention.getUserId() + "," + mention.getName() + "}");
    }
    return commentText;
  }

  @NotNull
  public static Pair<String, List<Mention>> decode(@NotNull String commentText, boolean insertMarkers) {
    List<Mention> mentions = new ArrayList<>();
    Matcher matcher = MENTION_PATTERN.matcher(commentText);
    while (matcher.find()) {
      Mention mention = new Mention(matcher.group(1), matcher.group(2));
      // Duplicates are dropped through Mention.equals, keeping first-seen order.
      if (!mentions.contains(mention)) mentions.add(mention);
    }
    return new Pair<>(MENTION_PATTERN.matcher(commentText).replaceAll(insertMarkers ? MENTION_REPLACEMENT_WITH_MARKER : MENTION_REPLACEMENT), mentions);
  }
}
