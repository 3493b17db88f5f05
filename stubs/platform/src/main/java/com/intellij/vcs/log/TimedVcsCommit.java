// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import java.util.List;

public interface TimedVcsCommit {
  Hash getId();

  List<Hash> getParents();

  long getTimestamp();
}
