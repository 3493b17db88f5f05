// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.commands;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A git command line for a root, run by GitHandlerUtil. */
public class GitLineHandler {
  final Project myProject;
  final VirtualFile myRoot;
  final List<String> myParameters = new ArrayList<>();
  boolean mySilent;

  public GitLineHandler(Project project, VirtualFile root, GitCommand command) {
    myProject = project;
    myRoot = root;
    myParameters.add(command.name().toLowerCase());
  }

  public void addParameters(String... parameters) { Collections.addAll(myParameters, parameters); }

  public void addProgressParameter() { myParameters.add("--progress"); }

  public void setSilent(boolean silent) { mySilent = silent; }

  /**
   * No effect here, unlike the IDE.
   */
  public void setStdoutSuppressed(boolean stdoutSuppressed) { }

  /**
   * Ignored here; the IDE uses them to authenticate.
   */
  public void setUrls(List<String> urls) { }
}
