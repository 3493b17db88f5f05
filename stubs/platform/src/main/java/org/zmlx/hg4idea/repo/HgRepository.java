// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.repo;

import com.intellij.dvcs.repo.Repository;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import org.zmlx.hg4idea.util.HgUtil;

/** The working directory's parent and branch of a Mercurial root, read by hg. */
public class HgRepository extends Repository {
  public HgRepository(VirtualFile root) {
    super(root);
    update();
  }

  @Override
  public void update() {
    try {
      // Runs hg log here, where the real repository reads the files under .hg directly.
      String[] state = HgUtil.hg(getRoot(), "log", "-r", ".", "--template", "{node} {branch}").split(" ");
      setState(state[0].matches("0+") ? null : state[0], state[1]);
    }
    catch (VcsException e) {
      setState(null, null);
    }
  }
}
