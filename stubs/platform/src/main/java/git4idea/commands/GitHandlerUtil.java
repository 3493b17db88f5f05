// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.commands;

import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsBalloonProblemNotifier;
import git4idea.GitUtil;

public class GitHandlerUtil {
  /**
   * postStartAction is never run; the IDE runs it after starting.
   */
  public static void runInCurrentThread(GitLineHandler handler, Runnable postStartAction) {
    try {
      GitUtil.git(handler.myRoot, handler.myParameters.toArray(new String[0]));
    }
    catch (VcsException e) {
      if (!handler.mySilent) VcsBalloonProblemNotifier.showOverChangesView(handler.myProject, e.getMessage(), MessageType.ERROR);
    }
  }
}
