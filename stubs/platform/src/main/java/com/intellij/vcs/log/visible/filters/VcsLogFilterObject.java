// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log.visible.filters;

import com.intellij.vcs.log.VcsLogFilterCollection;
import java.util.List;

public class VcsLogFilterObject {
  public record Branch(String name) { }

  public record Dates(long after, long before) { }

  public record Text(String text, boolean regex, boolean matchCase) { }

  /**
   * Takes any objects; the IDE's version takes only VcsLogFilter values.
   */
  public static VcsLogFilterCollection collection(Object... filters) { return new VcsLogFilterCollection(List.of(filters)); }

  public static Branch fromBranch(String name) { return new Branch(name); }

  public static Dates fromDates(long after, long before) { return new Dates(after, before); }

  public static Text fromPattern(String text, boolean regex, boolean matchCase) { return new Text(text, regex, matchCase); }
}
