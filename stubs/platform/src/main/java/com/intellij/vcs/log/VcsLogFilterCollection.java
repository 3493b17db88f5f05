// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Dates;
import com.intellij.vcs.log.visible.filters.VcsLogFilterObject.Text;
import java.util.List;
import java.util.regex.Pattern;

/** The filters made by VcsLogFilterObject, for a log provider to apply. */
public record VcsLogFilterCollection(List<Object> filters) {
  public <T> T get(Class<T> type) { return filters.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null); }

  /** Whether the commit passes the date filter (commit time) and the text filter (message). */
  public boolean matches(VcsFullCommitDetails commit) {
    Dates dates = get(Dates.class);
    Text text = get(Text.class);
    if (dates != null && (commit.getCommitTime() < dates.after() || commit.getCommitTime() > dates.before())) return false;
    return text == null || Pattern.compile(text.regex() ? text.text() : Pattern.quote(text.text()), text.matchCase() ? 0 : Pattern.CASE_INSENSITIVE)
      .matcher(commit.getFullMessage()).find();
  }
}
