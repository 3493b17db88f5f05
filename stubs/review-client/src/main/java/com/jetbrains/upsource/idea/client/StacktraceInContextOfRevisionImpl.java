// Stand-in client library of the review server: where the frames of a stack trace are in a revision, per line, as the server sends it.
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public class StacktraceInContextOfRevisionImpl extends StacktraceInContextOfRevision {
  List<String> fullPaths;
  List<String> vcsCommitIds;

  @Override
  public String getFullPath(int line) { return line < fullPaths.size() ? fullPaths.get(line) : null; }

  @Override
  public String getVcsCommitId(int line) { return line < vcsCommitIds.size() ? vcsCommitIds.get(line) : null; }

  @Override
  public TextRange getInterpolatedRange(int line) { return null; }
}
