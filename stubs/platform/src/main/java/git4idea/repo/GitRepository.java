// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.repo;

import com.intellij.dvcs.repo.Repository;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GitRepository extends Repository {
  protected final List<GitRemote> myRemotes = new CopyOnWriteArrayList<>();

  public GitRepository(VirtualFile root) { super(root); }

  public Collection<GitRemote> getRemotes() { return myRemotes; }
}
