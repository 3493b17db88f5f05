// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.vcs.log;

import java.util.List;
import java.util.concurrent.Future;

public interface VcsLog {
  List<CommitId> getSelectedCommits();

  List<VcsFullCommitDetails> getSelectedDetails();

  Future<Boolean> jumpToReference(String reference);
}
