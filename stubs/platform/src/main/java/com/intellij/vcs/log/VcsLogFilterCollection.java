// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import java.util.List;

/** The filters made by VcsLogFilterObject, for a log provider to apply. */
public record VcsLogFilterCollection(List<Object> filters) {
}
