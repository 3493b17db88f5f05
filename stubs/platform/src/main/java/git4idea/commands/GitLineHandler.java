// Stand-in for the IDE host's API, written from the plug-in's calls.
package git4idea.commands;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A git command line for a root; it is run in a later issue. */
public class GitLineHandler {
  private final Project myProject;
  private final VirtualFile myRoot;
  private final GitCommand myCommand;
  private final List<String> myParameters = new ArrayList<>();
  private List<String> myUrls = new ArrayList<>();
  private boolean mySilent;
  private boolean myStdoutSuppressed;

  public GitLineHandler(Project project, VirtualFile root, GitCommand command) {
    myProject = project;
    myRoot = root;
    myCommand = command;
  }

  public void addParameters(String... parameters) { Collections.addAll(myParameters, parameters); }

  public void addProgressParameter() { myParameters.add("--progress"); }

  public void setSilent(boolean silent) { mySilent = silent; }

  public void setStdoutSuppressed(boolean stdoutSuppressed) { myStdoutSuppressed = stdoutSuppressed; }

  public void setUrls(List<String> urls) { myUrls = urls; }
}
