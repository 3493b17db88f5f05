// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.checkin;

import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

public class GitCheckinEnvironment {
  public interface GitCheckinOptions extends RefreshableOnComponent {
    boolean isAmend();
  }
}
