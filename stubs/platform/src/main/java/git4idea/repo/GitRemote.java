// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.repo;

import java.util.List;

public class GitRemote {
  private final List<String> myUrls;

  public GitRemote(List<String> urls) { myUrls = urls; }

  public String getFirstUrl() { return myUrls.isEmpty() ? null : myUrls.get(0); }
}
