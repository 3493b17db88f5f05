// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.log;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.VcsFullCommitDetails;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** History is read by the hg program in a later issue. */
public class HgHistoryUtil {
  public static List<? extends VcsFullCommitDetails> history(Project project, VirtualFile root, int limit, List<String> parameters, boolean silent)
    throws VcsException {
    return new ArrayList<>();
  }

  public static List<String> prepareHashes(List<String> hashes) {
    List<String> parameters = new ArrayList<>();
    for (String hash : hashes) Collections.addAll(parameters, "-r", hash);
    return parameters;
  }
}
