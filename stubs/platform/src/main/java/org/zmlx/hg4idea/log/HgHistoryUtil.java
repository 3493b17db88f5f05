// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.log;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.impl.CommitDetails;
import com.intellij.vcs.log.impl.HashImpl;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.zmlx.hg4idea.HgContentRevision;
import org.zmlx.hg4idea.HgFile;
import org.zmlx.hg4idea.HgRevisionNumber;
import org.zmlx.hg4idea.util.HgUtil;

/** History read by hg log. */
public class HgHistoryUtil {
  private static final Logger LOG = Logger.getInstance(HgHistoryUtil.class);

  public static List<CommitDetails> history(Project project, VirtualFile root, int limit, List<String> parameters, boolean silent) throws VcsException {
    List<String> command = new ArrayList<>(List.of("log", "--template", "{node}\\0{p1node} {p2node}\\0{author|person}\\0{author|email}\\0{date|hgdate}\\0{desc}\\0"));
    if (limit > 0) command.addAll(List.of("-l", String.valueOf(limit)));
    command.addAll(parameters);
    String[] f = HgUtil.hg(root, command.toArray(new String[0])).split("\0", -1);
    List<CommitDetails> result = new ArrayList<>();
    for (int i = 0; i + 6 <= f.length; i += 6) {
      String node = f[i];
      List<Hash> parents = Arrays.stream(f[i + 1].split(" ")).filter(p -> !p.matches("0+")).map(HashImpl::build).toList();
      CommitDetails.User user = new CommitDetails.User(f[i + 2], f[i + 3]);
      long time = Long.parseLong(f[i + 4].split(" ")[0]) * 1000;
      result.add(new CommitDetails(root, HashImpl.build(node), parents, user, time, user, time, f[i + 5].split("\n")[0], f[i + 5],
                                   () -> changes(root, node, parents.isEmpty() ? null : parents.get(0).asString())));
    }
    return result;
  }

  /** The changes against the first parent, from hg status. */
  private static Collection<Change> changes(VirtualFile root, String node, String parent) {
    List<Change> changes = new ArrayList<>();
    try {
      // Changes come from a separate hg status per commit, run only when first asked for and only
      // against the first parent, so a rename shows as one added and one removed file; the real
      // history reads file lists and copies from its own hg log output.
      for (String line : HgUtil.hg(root, "status", "--change", node).split("\n")) {
        if (line.length() < 3) continue;
        HgFile file = new HgFile(root, new File(root.getPath(), line.substring(2)));
        changes.add(new Change(line.charAt(0) == 'A' ? null : new HgContentRevision(file, new HgRevisionNumber(parent)),
                               line.charAt(0) == 'R' ? null : new HgContentRevision(file, new HgRevisionNumber(node))));
      }
    }
    catch (VcsException e) {
      LOG.warn(e);
    }
    return changes;
  }

  public static List<String> prepareHashes(List<String> hashes) {
    List<String> parameters = new ArrayList<>();
    for (String hash : hashes) Collections.addAll(parameters, "-r", hash);
    return parameters;
  }
}
