// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.zmlx.hg4idea.repo;

import com.intellij.dvcs.repo.Repository;
import com.intellij.openapi.vfs.VirtualFile;

public class HgRepository extends Repository {
  public HgRepository(VirtualFile root) { super(root); }
}
